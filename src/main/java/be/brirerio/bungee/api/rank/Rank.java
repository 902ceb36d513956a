/*
 * Holds one rank's name, chat prefix, tab priority and permission list as plain mutable fields,
 * filled by RankManager from the configuration.
 */
package be.brirerio.bungee.api.rank;

import java.util.List;

public class Rank {

    private String rankName;
    private String prefix;
    private int tabPriority;
    private List<String> permissions;


    /**
     * Takes the first two characters of the prefix as its colour code, e.g. "§7Default" gives
     * "§7"; a prefix shorter than two characters throws StringIndexOutOfBoundsException and a null
     * prefix throws NullPointerException.
     */
    public String getColor(){
        return getPrefix().substring(0, 2);
    }

    public String getRankName() {
        return rankName;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getTabPriority() {
        return tabPriority;
    }

    /**
     * Returns the list it was given, not a copy, so changes made by callers alter this rank.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public Rank(String rankName, String prefix, int tabPriority, List<String> permissions) {
        this.rankName = rankName;
        this.prefix = prefix;
        this.tabPriority = tabPriority;
        this.permissions = permissions;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setTabPriority(int tabPriority) {
        this.tabPriority = tabPriority;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

}
