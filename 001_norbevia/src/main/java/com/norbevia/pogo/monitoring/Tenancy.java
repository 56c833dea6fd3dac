/*
 * Bundles a list of read tenant IDs with a write tenant ID and an impersonation flag, set once in
 * the constructor and exposed only through getters.
 */
package com.norbevia.pogo.monitoring;

import java.util.List;

public class Tenancy
{
    private boolean isImpersonating; // True for WRITE impersonation
    private List<String> readTenantIDs;
    private String writeTenantID; // valid when isImpersonating is true

    public Tenancy(boolean isImpersonating, List<String> readTenantIDs, String writeTenantID)
    {
        this.isImpersonating = isImpersonating;
        // Keeps the caller's list itself, so later changes to it show through getReadTenantIDs.
        this.readTenantIDs = readTenantIDs;
        this.writeTenantID = writeTenantID;
    }

    public List<String> getReadTenantIDs()
    {
        return readTenantIDs;
    }

    public String getWriteTenantID()
    {
        return writeTenantID;
    }

    public boolean isIsImpersonating()
    {
        return isImpersonating;
    }
}
