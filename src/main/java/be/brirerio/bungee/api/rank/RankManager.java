/*
 * Keeps a static list of ranks built from the Ranks section of the configuration and looks ranks
 * up by exact, case-sensitive name.
 */
package be.brirerio.bungee.api.rank;

import be.brirerio.bungee.UBungee;

import java.util.ArrayList;
import java.util.LinkedList;

public class RankManager {

  /**
   * Filled at class load by reload, which also assigns this field itself; calling reload later
   * replaces the whole list.
   */
  private static LinkedList<Rank> ranks = reload(UBungee.getInstance());

  public static boolean isRankExist(String rankName) {
    for (Rank rank : getRanks()) {
      if (rank.getRankName().equals(rankName)) {
        return true;
      }
    }
    return false;
  }

  public static Rank get(String rankName){
    for(Rank rank : getRanks()){
      if(rank.getRankName().equals(rankName)){
        return rank;
      }
    }
    // An unknown name yields a new Default rank with prefix §7Default and priority 100 that is not
    // added to the list.
    return new Rank("Default", "§7Default", 100, new ArrayList<>());
  }


  public static LinkedList<Rank> reload(UBungee uBungee) {
    LinkedList<Rank> list = new LinkedList<>();
    for (String rank : uBungee.getConfig().getSection("Ranks").getKeys()) {
      // Permissions here come from the permission key, while Permission.setupPermissions reads the
      // bungeepermission key.
      list.add(new Rank(
              rank,
              uBungee.getConfig().getString("Ranks." + rank + ".prefix"),
              uBungee.getConfig().getInt("Ranks." + rank + ".priority"),
              uBungee.getConfig().getStringList("Ranks." + rank + ".permission"))
      );
    }
    ranks = list;
    return ranks;
  }

  public static LinkedList<Rank> getRanks() {
    return ranks;
  }
}
