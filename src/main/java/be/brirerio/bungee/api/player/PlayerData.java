/*
 * Mutable per-player holder for session values: rank and clan info, report and staff message
 * toggles, a chat cooldown, the last direct-message partner, a kick reason and a raw JSON object.
 * Apart from getters and setters, its only logic is the coloured-prefix helper, and it stores
 * nothing outside memory.
 */
package be.brirerio.bungee.api.player;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.json.JSONObject;

public class PlayerData {
    /**
     * Creation time in epoch seconds, truncated to int.
     */
    private int unix = (int) (System.currentTimeMillis() / 1000L);

    private String rankPrefix, rankName;

    public String getColoredRankPrefix() {
        // Returns the first two characters of rankPrefix, for example "&a" from "&aVIP". It throws
        // if rankPrefix was never set or is shorter than two characters.
        return rankPrefix.substring(0,2);
    }

    private String prefix = null;

    private boolean canSeeReportMessage = true;
    private boolean canSeeStaffMessage = true;

    /**
     * clanId starts at 0 and clanName at null until they are set.
     */
    private int clanId;
    private String clanName;
    private String clanRank = null;

    private long chatCooldown = 0L;

    /**
     * Holds the ProxiedPlayer object itself, so it keeps pointing to that player after they
     * disconnect until it is replaced.
     */
    private ProxiedPlayer lastDm = null;

    /**
     * Placeholder value that is returned until a real reason is set.
     */
    private String kickReason = "❓";

    /**
     * null until setJson is called; getJson returns this same object, so changes made through it
     * show up here.
     */
    private JSONObject json = null;

    public int getUnix() {
        return unix;
    }

    public String getRankPrefix() {
        return rankPrefix;
    }

    public String getRankName() {
        return rankName;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isCanSeeReportMessage() {
        return canSeeReportMessage;
    }

    public boolean isCanSeeStaffMessage() {
        return canSeeStaffMessage;
    }

    public int getClanId() {
        return clanId;
    }

    public String getClanName() {
        return clanName;
    }

    public String getClanRank() {
        return clanRank;
    }

    public long getChatCooldown() {
        return chatCooldown;
    }

    public ProxiedPlayer getLastDm() {
        return lastDm;
    }

    public String getKickReason() {
        return kickReason;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setUnix(int unix) {
        this.unix = unix;
    }

    public void setRankPrefix(String rankPrefix) {
        this.rankPrefix = rankPrefix;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setCanSeeReportMessage(boolean canSeeReportMessage) {
        this.canSeeReportMessage = canSeeReportMessage;
    }

    public void setCanSeeStaffMessage(boolean canSeeStaffMessage) {
        this.canSeeStaffMessage = canSeeStaffMessage;
    }

    public void setClanId(int clanId) {
        this.clanId = clanId;
    }

    public void setClanName(String clanName) {
        this.clanName = clanName;
    }

    public void setClanRank(String clanRank) {
        this.clanRank = clanRank;
    }

    public void setChatCooldown(long chatCooldown) {
        this.chatCooldown = chatCooldown;
    }

    public void setLastDm(ProxiedPlayer lastDm) {
        this.lastDm = lastDm;
    }

    public void setKickReason(String kickReason) {
        this.kickReason = kickReason;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
