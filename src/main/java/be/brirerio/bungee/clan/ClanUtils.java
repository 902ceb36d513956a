/*
 * Maps a clan role name to its coloured label; any unrecognised role becomes the member label, and
 * a null role throws NullPointerException.
 */
package be.brirerio.bungee.clan;

public class ClanUtils {

  public String getColoredRank(String rank) {
    switch (rank) {
      case "Owner":
        return "§4✪ Owner";
      case "CoOwner":
        return "§c✫ Co-Owner";
      case "Mod":
        return "§2❃ Modo";
      default:
        return "§7⚒ Membre";
    }
  }
}
