/*
 * Resolves a username to its tenant licence and to super-admin status by reading Spring
 * Environment properties on each call; nothing is cached here, and both methods treat a null
 * username as unknown.
 */
package com.bramelia.common.tenant;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Maps users to their tenant (licence) id, from the settings:
 * tenant.users.&lt;username&gt;=LIC-NNNN-NNNN and tenant.super-admins=name,name.
 */
@Service
public class TenantMappingService {

    @Autowired
    private Environment environment;

    /** The licence of this user, or null for an unknown one. */
    public String mapUserToLicense(String username) {
        if (username == null) {
            return null;
        }
        // The key uses the trimmed name, so "alice " looks up tenant.users.alice; a missing key
        // gives null.
        return environment.getProperty("tenant.users." + username.trim());
    }

    public boolean isSuperAdmin(String username) {
        if (username == null) {
            return false;
        }
        String[] superAdmins = environment.getProperty("tenant.super-admins", String[].class, new String[0]);
        // The match is exact and case-sensitive; an absent setting gives an empty array and so
        // false.
        return Arrays.asList(superAdmins).contains(username.trim());
    }
}
