/*
 * Public-field holder for a role; toString returns RoleName, which is null until set.
 */
package com.cyrinix.book.housingapp;

public class Role {

    public int RoleID;
    public int RoleCode;
    public String RoleName;
    public String PermissionIDs;

    public Role()
    {

    }

    @Override
    public String toString()
    {
        return RoleName;
    }
}
