package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;

import java.util.List;

/**
 * One source of streams. SysalinApi asks every registered provider whose media type matches and
 * whose name is not disabled.
 */
public interface StreamProvider {
    String getName();

    List<Stream> getStreams(SearchQuery query);

    boolean supportsMediaType(String mediaType);
}
