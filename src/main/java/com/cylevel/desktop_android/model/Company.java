/*
 * Company record filled by Gson from empresa_id, empresa_name and grupo. ApiClient stores the
 * current one in AppPreferences and compares its id with each contract's company id to decide
 * whether the user keeps access.
 */
package com.cylevel.desktop_android.model;

import com.google.gson.annotations.SerializedName;

public class Company {

    @SerializedName("empresa_id")
    private int companyId;

    @SerializedName("empresa_name")
    private String companyName;

    @SerializedName("grupo")
    private int group;

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getGroup() {
        return group;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }
}
