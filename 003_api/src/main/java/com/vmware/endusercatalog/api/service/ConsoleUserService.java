/*
 * Resolves the console admin for a session from the cache engine's SESSION bucket and maps it to a
 * User. getCurrentUser reads the UserContext stored under the session id and builds the User from
 * its admin details, always flagged as an admin. A missing session entry raises
 * UserNotFoundException.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.domain.AdminDetails;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserNotFoundException;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConsoleUserService {
    @Autowired
    private CacheEngineClient cacheEngineClient;

    public User getCurrentUser(final String sessionId) {
        Optional<UserContext> userContextOpt = getConsoleUserContext(sessionId);
        return getUser(userContextOpt);
    }

    /**
     * Returns empty when no session entry exists; otherwise the cached bytes are decoded,
     * decompressed and parsed as a UserContext.
     */
    public Optional<UserContext> getConsoleUserContext(final String sessionId) {
        return this.cacheEngineClient.getData(CacheBucketType.SESSION, sessionId)
                .map(eucCacheable -> JsonUtils.convertFromJsonBytes(
                        eucCacheable.getDecodedAndDecompressedCachedData(),
                        UserContext.class));
    }

    private User getUser(final Optional<UserContext> userContextOpt) {
        // Only the context's admin details are read, and adminUser is set to true for every
        // resolved session.
        return userContextOpt.map(userContext -> {
            AdminDetails adminDetails = userContext.getAdminDetails();
            return User.builder()
                    .firstName(adminDetails.getFirstName())
                    .lastName(adminDetails.getLastName())
                    .userName(adminDetails.getUserName())
                    .emailAddress(adminDetails.getEmail())
                    .adminUser(true)
                    .build();
        }).orElseThrow(UserNotFoundException::new);
    }
}
