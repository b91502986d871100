/*
 * Holds a film's cast and crew lists as Gson decodes them. getMainCast returns the whole cast list
 * as decoded, and getDirector scans the crew for the first Director entry.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A film's cast and crew.
 */
public class Credits {
    @SerializedName("cast")
    private List<Cast> cast;
    @SerializedName("crew")
    private List<Crew> crew;

    public List<Cast> getMainCast() { return cast; }

    /** The first crew member whose job is "Director", or null. */
    public Crew getDirector() {
        // A missing crew key leaves the list null, which gives null instead of an exception. The
        // match is exact and case-sensitive, and the outer class may read the nested class's
        // private job field.
        if (crew != null) {
            for (Crew member : crew) {
                if ("Director".equals(member.job)) {
                    return member;
                }
            }
        }
        return null;
    }

    public static class Crew {
        @SerializedName("name")
        private String name;
        @SerializedName("job")
        private String job;

        public String getName() { return name; }
    }
}
