/*
 * Runs the whole plugin through a scripted console and checks what it prints, the players' state
 * and the files it writes. Each test gets a fresh Console over a temporary folder and feeds it
 * lines as the console or players would type them. run ticks the server after every line and
 * returns only that call's output, so scheduled work is done before any assertion. Tests that need
 * another config, a restart or LuckPerms call start again over the same folder, replacing the
 * console and server that @BeforeEach made.
 */
package com.example.logpass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Console;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads LogPass in the stand-in server, as the console does, and acts as players and the console. */
class LogPassTest {

    @TempDir
    Path dir;
    private Console console;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        start(false);
    }

    /**
     * A new Console over the same folder loads the plugin again from the files already written,
     * which the timeout and restart tests rely on.
     */
    private void start(boolean luckPerms) throws Exception {
        console = new Console(dir.toFile(), luckPerms);
        server = console.getServer();
    }

    /** Runs the lines as the console does, a tick after each, and gives what they printed. */
    private List<String> run(String... lines) {
        // Remembering the output size first limits the result to lines printed by this call, and
        // the copy stays fixed as later calls print more.
        int from = server.getOutput().size();
        for (String line : lines) {
            console.line(line);
            server.tick();
        }
        return List.copyOf(server.getOutput().subList(from, server.getOutput().size()));
    }

    private Player player(String name) {
        return server.getPlayerExact(name);
    }

    private Path file(String name) {
        return dir.resolve("plugins/LogPass/" + name);
    }

    private void steveLoggedIn() {
        // Leaves account steve with password abcd and the online player Steve logged into it.
        run("pass create steve abcd", "join Steve", "Steve: /login steve abcd");
    }

    private static List<ItemStack> items(ItemStack[] contents) {
        return Arrays.stream(contents).filter(Objects::nonNull).toList();
    }

    @Test
    void joinPromptsAndClearsLiveState() {
        assertEquals(List.of("[Steve] Please log in with /login <username> <password>"), run("join Steve"));
        run("give Steve diamond 2", "xp Steve 5");
        Player steve = player("Steve");
        steve.getEnderChest().setContents(new ItemStack[] {new ItemStack("stone", 1)});
        // Firing the join event again on a player who now holds items, levels and an ender chest
        // stone shows that each join clears them, not only a first connection.
        server.call(new PlayerJoinEvent(steve));
        assertEquals(List.of(), items(steve.getInventory().getContents()));
        assertEquals(List.of(), items(steve.getEnderChest().getContents()));
        assertEquals(0, steve.getLevel());
    }

    @Test
    void everythingIsBlockedBeforeLogin() {
        List<String> out = run("pass create steve abcd", "join Steve", "move Steve 5 64 5", "damage Steve 4", "break Steve",
                "place Steve", "interact Steve", "Steve: hi", "Steve: /pass change abcd efgh");
        // Each blocked action prints as cancelled, the move leaves Steve at 0 64 0, and both chat
        // and /pass are refused with a request to log in; full health afterwards confirms the
        // damage was not applied.
        assertTrue(out.containsAll(List.of("Steve is at 0.0 64.0 0.0", "Steve takes 4.0 damage - cancelled",
                "Steve breaks a block - cancelled", "Steve places a block - cancelled", "Steve uses a block - cancelled",
                "[Steve] Please log in first with /login <username> <password>", "[Steve] You must log in first.")), out.toString());
        assertTrue(out.stream().noneMatch(line -> line.endsWith(" hi")));
        assertEquals(20.0, player("Steve").getHealth());

        // A move that only turns the head keeps its target, so looking around is allowed before
        // login while walking is not.
        Location from = player("Steve").getLocation();
        Location turned = new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(), 90, 30);
        PlayerMoveEvent turn = new PlayerMoveEvent(player("Steve"), from, turned);
        server.call(turn);
        assertEquals(turned, turn.getTo());

        // /LOGIN in capitals still logs in, and the same move to 5 64 5 now goes through.
        assertEquals(List.of("[Steve] Logged in as steve.", "Steve is at 5.0 64.0 5.0"), run("Steve: /LOGIN steve abcd", "move Steve 5 64 5"));
    }

    @Test
    void loginTimeoutKicksOnlyPlayersNotLoggedIn() throws Exception {
        // Overwrites the config saved by the first start, then reloads with a one-second timeout;
        // the 20 ticks below are that second at 20 ticks a second.
        Files.writeString(file("config.yml"), "login-timeout-seconds: 1\n");
        start(false);
        run("pass create steve abcd", "join Steve", "join Alex", "Steve: /login steve abcd");
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        // Only Alex, who never logged in, is kicked; Steve stays online.
        assertEquals(List.of("Alex was kicked: You took too long to log in."),
                server.getOutput().stream().filter(line -> line.contains("kicked")).toList());
        assertNull(player("Alex"));
        assertTrue(player("Steve").isOnline());
    }

    @Test
    void loginChecksTheAccountAndAppliesItsPermissions() {
        run("pass create steve abcd", "pass op steve true", "pass perm add steve fly.use", "join Steve");
        // In order: one argument gives usage, a wrong password and an unknown account give the
        // same message, the right pair logs in, a repeat is refused, and chat then shows the
        // account in brackets to Steve and the console.
        assertEquals(List.of("[Steve] Usage: /login <username> <password>", "[Steve] Incorrect username or password.",
                "[Steve] Incorrect username or password.", "[Steve] Logged in as steve.", "[Steve] You are already logged in.",
                "[Steve] Steve [steve] hi", "Steve [steve] hi"),
                run("Steve: /login steve", "Steve: /login steve wrong", "Steve: /login alex abcd", "Steve: /login steve abcd",
                        "Steve: /login steve abcd", "Steve: hi"));
        assertTrue(player("Steve").isOp());
        assertTrue(player("Steve").hasPermission("fly.use"));
    }

    @Test
    void quitSavesTheAccountsStateForItsNextLoginOnly() {
        run("pass create alex abcd");
        steveLoggedIn();
        // State is saved at quit, into a file named for the account rather than the player.
        run("give Steve diamond 3", "effect Steve speed 30 1", "xp Steve 7", "move Steve 10 70 -3", "quit Steve");
        assertTrue(Files.exists(file("playerdata/steve.yml")));

        run("join Steve", "Steve: /login alex abcd");
        // The same player logged into alex gets alex's empty inventory, so saved state follows the
        // account.
        assertEquals(List.of(), items(player("Steve").getInventory().getContents()));
        run("quit Steve", "join Steve", "Steve: /login steve abcd");
        Player steve = player("Steve");
        assertEquals(List.of(new ItemStack("diamond", 3)), items(steve.getInventory().getContents()));
        // 30 seconds become 600 ticks, 30 × 20, with amplifier 1 kept.
        assertEquals("[speed 1 for 600 ticks]", steve.getActivePotionEffects().toString());
        assertEquals(7, steve.getLevel());
        assertEquals(10.0, steve.getLocation().getX());
    }

    @Test
    void unreadableSaveStillLogsIn() throws IOException {
        run("pass create steve abcd", "join Steve");
        // An unclosed YAML list makes the save unreadable, yet the login must still succeed.
        Files.writeString(file("playerdata/steve.yml"), "inventory: [\n");
        assertEquals(List.of("[Steve] Logged in as steve."), run("Steve: /login steve abcd"));
    }

    @Test
    void chatAndCommandsAreLoggedWithTheirAccount() throws IOException {
        steveLoggedIn();
        run("join Alex");
        assertEquals(List.of("[Steve] Steve [steve] hi", "[Alex] Steve [steve] hi", "Steve [steve] hi"), run("Steve: hi"));
        run("Steve: /pass uuid steve");
        String log = Files.readString(file("activity.log"));
        assertTrue(log.contains("CHAT Steve steve: hi"), log);
        // The login line was logged before the session existed, so its account is "-" and its
        // arguments are hidden; the password must appear nowhere.
        assertTrue(log.contains("COMMAND Steve -: /login <hidden>"), log);
        assertTrue(log.contains("COMMAND Steve steve: /pass uuid steve"), log);
        assertFalse(log.contains("abcd"), log);
    }

    @Test
    void createIsForAdminsWithANewNameAndALongEnoughPassword() throws IOException {
        steveLoggedIn();
        // In order: a player without the right is refused, a missing password gives usage, a name
        // taken in another case is refused, three characters are too few and four are enough.
        assertEquals(List.of("[Steve] You do not have permission to create accounts.", "Usage: /pass create <username> <password>",
                "An account named \"STEVE\" already exists.", "Password must be at least 4 characters.",
                "Account \"alex\" created. Use /pass op and /pass perm to manage its permissions."),
                run("Steve: /pass create alex abcd", "pass create alex", "pass create STEVE efgh", "pass create alex abc",
                        "pass create alex abcd"));
        String accounts = Files.readString(file("accounts.yml"));
        assertTrue(accounts.contains("alex:"));
        assertFalse(accounts.contains("abcd"));
    }

    @Test
    void resetAndChangeReplaceThePassword() {
        steveLoggedIn();
        // Reset sets efgh, so changing from the old abcd fails and changing from efgh to wxyz
        // works.
        assertEquals(List.of("Password for \"steve\" has been reset.", "[Steve] Your current password is incorrect.",
                "[Steve] Password changed."),
                run("pass reset steve efgh", "Steve: /pass change abcd wxyz", "Steve: /pass change efgh wxyz"));
        // subList(1, 3) skips the join prompt; only the latest password, wxyz, logs in.
        assertEquals(List.of("[Steve] Incorrect username or password.", "[Steve] Logged in as steve."),
                run("quit Steve", "join Steve", "Steve: /login steve efgh", "Steve: /login steve wxyz").subList(1, 3));
    }

    @Test
    void deleteRemovesTheAccountItsDataAndItsSessions() throws IOException {
        steveLoggedIn();
        // Quitting and logging in again makes a playerdata file and a permissions.yml entry exist
        // for the delete to remove.
        run("pass perm add steve fly.use", "quit Steve", "join Steve", "Steve: /login steve abcd");
        assertEquals(List.of("Account \"steve\" deleted."), run("pass delete steve"));
        assertFalse(Files.exists(file("playerdata/steve.yml")));
        assertFalse(Files.readString(file("permissions.yml")).contains("steve"));
        assertFalse(Files.readString(file("accounts.yml")).contains("steve"));
        // The deleted account's session ends, so the still-online Steve is asked to log in again.
        assertEquals(List.of("[Steve] Please log in first with /login <username> <password>"), run("Steve: hi"));

        // subList(1, 5) skips the create reply: a player may delete the account they are logged
        // into, only with its password, after which it no longer exists.
        assertEquals(List.of("[Steve] Logged in as alex.", "[Steve] Incorrect password.", "[Steve] Your account \"alex\" has been deleted.",
                "No account named \"alex\"."),
                run("pass create alex abcd", "Steve: /login alex abcd", "Steve: /pass delete wrong", "Steve: /pass delete abcd",
                        "pass uuid alex").subList(1, 5));
    }

    @Test
    void setSpawnIsWhereTheNextJoinLandsAfterARestart() throws Exception {
        steveLoggedIn();
        // subList(2, 4) skips the replies to op and move; the console has no location, so it may
        // not set the spawn.
        assertEquals(List.of("[Steve] Join spawn set to your current location.",
                "Only players can set the spawn - stand where you want it and run this command."),
                run("op Steve", "move Steve 10 70 -3", "Steve: /pass setspawn", "pass setspawn").subList(2, 4));
        // The stop line and server.stop end the first server before start(false) loads a new one
        // from the same folder; Alex's join then lands at the saved spot with yaw and pitch 0.
        run("stop");
        server.stop();
        start(false);
        run("join Alex");
        assertEquals(new Location(server.getWorld("world"), 10, 70, -3, 0, 0), player("Alex").getLocation());
    }

    @Test
    void opAndDeopFromTheConsoleAreStoredForTheAccount() {
        steveLoggedIn();
        // A console op on a logged-in player is stored for the account, so after rejoining Steve
        // is not op until he logs in again; deop is stored the same way.
        run("op Steve", "quit Steve", "join Steve");
        assertFalse(player("Steve").isOp());
        run("Steve: /login steve abcd");
        assertTrue(player("Steve").isOp());
        run("deop Steve", "quit Steve", "join Steve", "Steve: /login steve abcd");
        assertFalse(player("Steve").isOp());
        assertEquals(List.of("Usage: /pass op <username> <true|false>", "Account \"steve\" is now OP."),
                run("pass op steve maybe", "pass op steve true"));
        assertTrue(player("Steve").isOp());
    }

    @Test
    void permNodesReachTheLoggedInPlayerAtOnceAndLeaveOnQuit() {
        steveLoggedIn();
        run("pass create alex abcd", "join Alex", "Alex: /login alex abcd");
        // The node keeps the case it was added with, a second add in any case counts as a
        // duplicate, and the list shows the stored spelling.
        assertEquals(List.of("Added \"Fly.Use\" to \"STEVE\".", "\"steve\" already has \"fly.use\".", "\"steve\" permissions: Fly.Use"),
                run("pass perm add STEVE Fly.Use", "pass perm add steve fly.use", "pass perm list steve"));
        Player steve = player("Steve");
        assertTrue(steve.hasPermission("fly.use"));
        assertFalse(player("Alex").hasPermission("fly.use"));
        run("quit Steve");
        // The same Player object loses the node as soon as he quits, and a later remove in
        // capitals still matches it.
        assertFalse(steve.hasPermission("fly.use"));
        run("join Steve", "Steve: /login steve abcd", "pass perm remove steve FLY.USE");
        assertFalse(player("Steve").hasPermission("fly.use"));
    }

    @Test
    void luckPermsOwnsPermissionsWhenRegistered() throws Exception {
        start(true);
        String uuid = PermissionLink.accountUuid("steve").toString();
        List<String> out = run("pass create steve abcd", "pass uuid steve", "pass op steve true", "pass perm list steve");
        assertTrue(out.get(0).endsWith("LuckPerms UUID: " + uuid), out.get(0));
        // With LuckPerms registered, the uuid, op and perm replies point at /lp user with the
        // account's UUID instead of changing anything.
        assertTrue(out.stream().skip(1).allMatch(line -> line.contains("/lp user " + uuid) || line.startsWith("LuckPerms UUID")), out.toString());
        assertTrue(out.get(2).startsWith("LuckPerms is installed"), out.get(2));

        // A logpass.op node set through /lp makes the player op on login to steve, and logging
        // into alex removes it.
        run("lp user " + uuid + " permission set logpass.op true", "pass create alex abcd", "join Steve", "Steve: /login steve abcd");
        assertTrue(player("Steve").isOp());
        run("quit Steve", "join Steve", "Steve: /login alex abcd");
        assertFalse(player("Steve").isOp());
        // A console op while logged into alex is kept for alex, so it returns on the next login to
        // alex.
        run("op Steve", "quit Steve", "join Steve", "Steve: /login alex abcd");
        assertTrue(player("Steve").isOp());
    }
}
