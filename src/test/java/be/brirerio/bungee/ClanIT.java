/*
 * Drives /clan through one shared proxy and checks players' replies, Redis publications, and the
 * clan and player rows. Each test founds its own clan with its own players. A player may own only
 * one clan and names must be unique, so shared names would make tests clash. Row checks go through
 * awaitSql, and clanId reads a clan's id once the row is stored.
 */
package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clan commands and their rules.
 */
class ClanIT {

    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("clan");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    /**
     * Counts first, so the id is read only once exactly one clan of that name is stored. /clan
     * accept takes this id.
     */
    private static String clanId(String name) throws Exception {
        proxy.awaitSql("1", "SELECT COUNT(*) FROM clan WHERE name=?", name);
        return proxy.sql("SELECT id FROM clan WHERE name=?", name);
    }

    @Test
    void bareClanOpensTheMenuAndHelpHasTwoPages() {
        proxy.join("Menu");
        proxy.send("Menu: /clan");
        // A bare /clan replies nothing and publishes openClanGui with the player's uuid.
        proxy.published("openClanGui " + uuid("Menu"));
        proxy.send("Menu: /clan help");
        proxy.expect("[Menu] /clan create [nom]: Permet de créer une team.");
        proxy.send("Menu: /clan help 2");
        proxy.expect("[Menu] /clan delete: Supprimer la team.");
    }

    @Test
    void createInfoMembersAndList() throws Exception {
        proxy.join("Founder");
        proxy.send("Founder: /clan create Wolves");
        proxy.expect("[Founder] Clan crée avec succès !");
        proxy.awaitSql("Owner", "SELECT clanrank FROM player WHERE uuid=?", uuid("Founder"));
        proxy.send("Founder: /clan info");
        proxy.expect("[Founder]  ❘ Leader: Founder");
        // The lower-case name still finds Wolves.
        proxy.send("Founder: /clan info wolves");
        proxy.expect("[Founder]  ❘ Status: public");
        proxy.send("Founder: /clan members");
        proxy.expect("[Founder] Founder");
        proxy.send("Founder: /clan list 1");
        proxy.expect("[Founder] [Wolves] 1 membre(s)");
        proxy.send("Founder: /clan list 99");
        proxy.expect("[Founder] ERREUR: La page est introuvable.");
        // An owner's second create is refused.
        proxy.send("Founder: /clan create Other");
        proxy.expect("[Founder] ERREUR: Vous possédez déjà un clan !");
    }

    @Test
    void namesAndTagsAreValidated() throws Exception {
        proxy.join("Namer");
        proxy.join("Copycat");
        // "bad-name" has only 8 characters, so the hyphen, not the 10-character limit, causes the
        // refusal.
        proxy.send("Namer: /clan create bad-name");
        proxy.expect("[Namer] ERREUR: Le nom de la team contient soit plus de 10 caractères");
        proxy.send("Namer: /clan create Eagles");
        proxy.expect("[Namer] Clan crée avec succès !");
        proxy.send("Copycat: /clan create Eagles");
        proxy.expect("[Copycat] ERREUR: le nom de clan Eagles existe déjà !");
        // "e!" has two characters and is refused for the "!".
        proxy.send("Namer: /clan tag e!");
        proxy.expect("[Namer] ERREUR: Le nom du clan contient plus de 10 caractères");
        proxy.send("Namer: /clan tag EGL");
        proxy.expect("[Namer] Clan » Le tag de l'équipe [Eagles] à été modifié par [EGL]");
        // The tag is stored in lower case: EGL becomes egl.
        proxy.awaitSql("egl", "SELECT tag FROM clan WHERE name='Eagles'");
        // "Hawksnest12" has 11 characters, one over the limit of 10.
        proxy.send("Namer: /clan rename Hawksnest12");
        proxy.expect("[Namer] ERREUR: Le nom du clan contient soit plus de 10 caractères");
        // An underscore is allowed, and the lower-case red_fox still finds the clan.
        proxy.send("Copycat: /clan create Red_Fox");
        proxy.expect("[Copycat] Clan crée avec succès !");
        proxy.send("Namer: /clan info red_fox");
        proxy.expect("[Namer]  ❘ Leader: Copycat");
        proxy.send("Namer: /clan rename Hawks");
        proxy.expect("[Namer] Clan » Le nom du clan [EGL] à été modifié par Hawks");
        proxy.send("Namer: /clan description Les meilleurs");
        proxy.expect("[Namer] Clan » La description de ta team a été changé avec succès:Les meilleurs");
        proxy.send("Namer: /clan motd Bienvenue");
        proxy.expect("[Namer] Clan » Le motd de ta team a été changé avec succès: Bienvenue");
        proxy.awaitSql("Bienvenue", "SELECT motd FROM clan WHERE name='hawks'");
    }

    @Test
    void aPrivateClanRefusesJoinWhileAnInvitationGetsIn() throws Exception {
        proxy.join("Keeper");
        proxy.join("Guest");
        proxy.send("Keeper: /clan create Vault");
        proxy.expect("[Keeper] Clan crée avec succès !");
        // Only public and private are accepted as a status.
        proxy.send("Keeper: /clan status secret");
        proxy.expect("[Keeper] ERREUR: Le format du status est invalide (public/private)");
        proxy.send("Keeper: /clan status private");
        proxy.expect("mis en private avec succès.");
        proxy.send("Guest: /clan join vault");
        proxy.expect("[Guest] ERREUR: L'accès public a été fermée par le Leader.");
        // Without an invitation, accepting by clan id is refused.
        proxy.send("Guest: /clan accept " + clanId("Vault"));
        proxy.expect("[Guest] You are not invited to this clan!");
        proxy.send("Keeper: /clan invite Guest");
        // expect returns the matched line. The button's command sits between "<click: ", which is
        // 8 characters long and hence the +8, and the first '>'. Guest sends that command as chat
        // to accept the invitation.
        String button = proxy.expect("[Guest]    [✔ Accept]");
        proxy.send("Guest: " + button.substring(button.indexOf("<click: ") + 8, button.indexOf('>')));
        proxy.expect("[Keeper] Clan » Le joueur Guest a rejoint le clan.");
        // The member count is 2 after Guest joins.
        proxy.awaitSql("2", "SELECT membersize FROM clan WHERE name='Vault'");
        proxy.send("Keeper: /clan invite Guest");
        // Guest now belongs to a clan, so a second invitation is refused.
        proxy.expect("[Keeper] The player is already in a clan!");
    }

    @Test
    void membersAreRefusedWhereTheOwnerMayActAndTheOwnerCannotBeKicked() throws Exception {
        proxy.join("Lord");
        proxy.join("Knight");
        proxy.join("Squire");
        proxy.send("Lord: /clan create Castle");
        proxy.expect("[Lord] Clan crée avec succès !");
        proxy.send("Knight: /clan join castle");
        proxy.expect("[Knight] Clan » Le joueur Knight a rejoint le clan.");
        proxy.send("Squire: /clan join castle");
        proxy.expect("[Squire] Clan » Le joueur Squire a rejoint le clan.");
        // A plain Member can neither kick nor change ranks.
        proxy.send("Knight: /clan kick Squire");
        proxy.expect("[Knight] ERREUR: Tu n'as pas la permission pour faire cette modification.");
        proxy.send("Knight: /clan setrank Squire Mod");
        proxy.expect("[Knight] ERREUR: Tu n'as pas la permission pour faire cette modification.");
        // Only CoOwner, Mod and Member are valid ranks.
        proxy.send("Lord: /clan setrank Knight King");
        proxy.expect("[Lord] Clan » Le format du status est invalide (CoOwner/Mod/Member)");
        proxy.send("Lord: /clan setrank Knight CoOwner");
        proxy.expect("[Knight] Clan »  Le joueur Knight  a changé de rank pour le grade ✫ Co-Owner par Lord");
        proxy.awaitSql("CoOwner", "SELECT clanrank FROM player WHERE uuid=?", uuid("Knight"));
        // A CoOwner cannot kick the leader but can kick a member, which clears that member's
        // clanid.
        proxy.send("Knight: /clan kick Lord");
        proxy.expect("[Knight] Clan » Tu ne peux pas exclure le leader du clan.");
        proxy.send("Knight: /clan kick Squire");
        proxy.expect("[Lord] TEAM ▏ Squire a été exclu de la team par Knight");
        proxy.awaitSql(null, "SELECT clanid FROM player WHERE uuid=?", uuid("Squire"));
        // The owner cannot leave, but a CoOwner can.
        proxy.send("Lord: /clan leave");
        proxy.expect("[Lord] CLAN ▏ You cannot leave your own clan.");
        proxy.send("Knight: /clan leave");
        proxy.expect("[Lord] Clan » Le joueur Knight a quitté la team !");
        // After the kick and the leave, clan broadcasts reach Lord and not the two former members.
        proxy.join("Page");
        proxy.send("Page: /clan join castle");
        proxy.expect("[Lord] Clan » Le joueur Page a rejoint le clan.");
        proxy.absent("[Knight] Clan »");
        proxy.absent("[Squire] Clan »");
        // Deleting the clan removes its row.
        proxy.send("Lord: /clan delete");
        proxy.expect("[Lord] Clan » Le clan [Castle] a été supprimé par le leader !");
        proxy.awaitSql("0", "SELECT COUNT(*) FROM clan WHERE name='Castle'");
    }

    @Test
    void clanMembersAreToldWhenAMemberJoinsOrLeaves() throws Exception {
        proxy.join("Host");
        proxy.join("Visitor");
        proxy.send("Host: /clan create Inn");
        proxy.expect("[Host] Clan crée avec succès !");
        proxy.send("Visitor: /clan join inn");
        proxy.expect("[Host] Clan » Le joueur Visitor a rejoint le clan.");
        proxy.awaitSql("Member", "SELECT clanrank FROM player WHERE uuid=?", uuid("Visitor"));
        // The raw leave and join commands disconnect Visitor and reconnect them, and clan members
        // hear of both.
        proxy.send("leave Visitor");
        proxy.expect("[Host] CLAN ▏ Visitor a quitté le serveur !");
        proxy.send("join Visitor");
        proxy.expect("[Host] CLAN ▏ Visitor a rejoint le serveur !");
    }
}
