/*
 * Runs end-to-end tests: each test boots the plug-in from target/classes inside a ConsoleServer,
 * feeds it a script of console lines such as join, give, die, move, wait, cmd and restart, and
 * asserts on the printed text. Each play call works in a fresh run folder, so a run sees only the
 * config.yml or totems.yml that the test itself writes there first. The assertions pin exact
 * message wording, default numbers, entity ids and entity order. Changing config defaults, message
 * templates or the order in which a totem spawns its entities will therefore break them. A flag
 * per run turns the economy off, to reach the replies given without one.
 */
package com.dordara.emberDeathTotems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * Plays the jobs through the stand-in console server, which loads the plug-in through its
 * plugin.yml; players act by the lines a user types, and what they see is read from the output.
 */
class EmberDeathTotemsTest {

    /**
     * JUnit gives each test method a new instance and a new directory, so runs restarts at zero
     * and every test's first play uses run0.
     */
    @TempDir
    Path dir;
    private int runs;

    /**
     * Each run works in its own folder, run0, run1, ...; the test's own config.yml is written there
     * when one is given, and keys it leaves out take the code's defaults.
     */
    private String play(String config, boolean economy, String... lines) throws Exception {
        // The post-increment resolves the current value first, so the first call gets run0; the
        // last test depends on that to write run0's totems.yml in advance.
        Path home = dir.resolve("run" + runs++);
        Path configFile = home.resolve("plugins/EmberDeathTotems/config.yml");
        // With null nothing is written, so the plug-in saves its own default config.yml, which the
        // first test compares byte for byte with target/classes/config.yml.
        if (config != null) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, config);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Needs a build that has already filled target/classes. The script lines are joined with
        // newlines and read as typed input, and everything printed is captured as UTF-8.
        new ConsoleServer(new File("target/classes"), home.toFile(), economy, new PrintStream(out, true, StandardCharsets.UTF_8))
                .run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Shorthand for a run with the economy on.
     */
    private String play(String config, String... lines) throws Exception {
        return play(config, true, lines);
    }

    /**
     * Limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
     * occurrences: "a,b," split on "," gives a, b and an empty piece, which is 2; Pattern.quote
     * makes brackets such as "[entity #" literal.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startWritesDefaultConfigRegistersCommandAndStopSaves() throws Exception {
        // With no arguments the command falls through to the usage reply.
        String out = play(null, "cmd console deathtotem");
        assertEquals(Files.readString(Path.of("target/classes/config.yml")),
                Files.readString(dir.resolve("run0/plugins/EmberDeathTotems/config.yml")));
        assertTrue(out.contains("[console] Usage: /deathtotem recover | /deathtotem discard <player>"), out);
        // totems.yml exists after shutdown even though no totem was made, which shows that
        // stopping saves.
        assertTrue(Files.exists(dir.resolve("run0/plugins/EmberDeathTotems/totems.yml")));
    }

    @Test
    void deathStoresItemsAndExperienceInATotem() throws Exception {
        // Steve is the only entity before death, so the totem's displays are entities #2 and #3.
        String out = play(null, "join Steve", "give Steve storage DIAMOND 3", "give Steve armor DIAMOND_HELMET",
                "exp Steve 50", "move Steve world 100 70 -20", "die Steve", "inv Steve", "entities");
        assertFalse(out.contains("dropped"), out);
        assertTrue(out.contains("[inv Steve] storage: ; armor: ; off-hand: ; exp: 0"), out);
        assertTrue(out.contains("[Steve] hears ITEM_TOTEM_USE"), out);
        assertTrue(out.contains("[Steve] Your items rest in a death totem at 100, 70, -20 in world."), out);
        // $500.0, 300s and 600s come from the defaults, since no config is given; later tests
        // override cost, walkback-seconds and expire-seconds.
        assertTrue(out.contains("[Steve] Walk back within 300s to get them free, or use /deathtotem recover for $500.0."
                + " It expires in 600s."), out);
        // The block display sits on the block corner; the text display is offset by 0.5 on x and z
        // and 1.6 up: 100 + 0.5, 70 + 1.6 and -20 + 0.5 give 100.5, 71.6 and -19.5.
        assertTrue(out.contains("[entity #2] BlockDisplay world 100.0 70.0 -20.0 MOSSY_STONE_BRICK_WALL glowing #FF6A00"), out);
        assertTrue(out.contains("[entity #3] TextDisplay world 100.5 71.6 -19.5 \"Here lies Steve / 100, 70, -20 (world)"
                + " / Walk back: "), out);
        // What the player keeps is not stored as well.
        String kept = play(null, "gamerule keepInventory true", "join Steve", "give Steve storage DIAMOND", "exp Steve 50",
                "die Steve", "inv Steve", "entities");
        assertTrue(kept.contains("[inv Steve] storage: DIAMOND x1; armor: ; off-hand: ; exp: 50"), kept);
        assertFalse(kept.contains("Your items rest") || kept.contains("[entity #"), kept);
    }

    @Test
    void emptyDeathMakesNoTotemLowDeathIsLiftedAndASecondDeathReplacesTheFirst() throws Exception {
        // The first death has an empty inventory and makes no totem. The second happens at y -70,
        // below the world minimum of -64, and is expected to report y -62. The third replaces the
        // second, so only #4 and #5 are listed.
        String out = play(null, "join Steve", "die Steve", "entities",
                "give Steve storage DIRT", "move Steve world 5 -70 5", "die Steve",
                "give Steve storage DIRT", "move Steve world 20 64 20", "die Steve", "entities");
        assertEquals(2, count(out, "Your items rest"), out);
        assertTrue(out.contains("death totem at 5, -62, 5"), out);
        assertFalse(out.contains("[entity #2]"), out);
        assertTrue(out.contains("[entity #4] BlockDisplay world 20.0 64.0 20.0"), out);
        assertEquals(2, count(out, "[entity #"), out);
    }

    @Test
    void bypassKeepsInventoryAndLevel() throws Exception {
        // The bypass permission is granted at join.
        String out = play(null, "join Steve emberdeathtotems.bypass", "give Steve storage DIAMOND", "exp Steve 30",
                "die Steve", "inv Steve", "entities");
        assertTrue(out.contains("[Steve] You kept your items and experience."), out);
        assertTrue(out.contains("[inv Steve] storage: DIAMOND x1; armor: ; off-hand: ; exp: 30"), out);
        assertFalse(out.contains("dropped") || out.contains("[entity #"), out);
    }

    @Test
    void totemIsProtectedFromOtherPlayers() throws Exception {
        // Three joined players take the first ids, so the totem's block and text displays are #4
        // and #5.
        String out = play(null, "join Alex", "join Admin op", "join Steve", "give Steve storage DIRT", "die Steve",
                "hit Alex 4", "hurt 5", "click Alex 5", "click Steve 5", "click Admin 5");
        assertTrue(out.contains("[server] Alex hits #4: cancelled"), out);
        assertTrue(out.contains("[server] #5 is hurt by fire: cancelled"), out);
        assertTrue(out.contains("[server] Alex right-clicks #5: cancelled"), out);
        // Alex's hit on #4 and click on #5 each send the ownership reply, which makes two.
        assertEquals(2, count(out, "[Alex] This death totem belongs to Steve."), out);
        assertTrue(out.contains("[server] Steve right-clicks #5: goes through"), out);
        assertTrue(out.contains("[server] Admin right-clicks #5: goes through"), out);
    }

    @Test
    void protectionTogglesInConfig() throws Exception {
        // The same script runs twice, each time with one protection switch turned off in a YAML
        // flow-map config.
        String[] lines = { "join Alex", "join Admin op", "join Steve", "give Steve storage DIRT", "die Steve",
                "click Alex 5", "click Admin 5" };
        String open = play("protection: {prevent-other-player-interact: false}", lines);
        assertTrue(open.contains("Alex right-clicks #5: goes through"), open);
        String noAdmin = play("protection: {admin-bypass: false}", lines);
        assertTrue(noAdmin.contains("Admin right-clicks #5: cancelled"), noAdmin);
        assertTrue(noAdmin.contains("[Admin] This death totem belongs to Steve."), noAdmin);
    }

    @Test
    void liveTotemCountsDownRespawnsItsDisplaysAndGivesOffParticles() throws Exception {
        // With a 2s walk-back window, after wait 2 the text switches from Walk back to the 600s
        // expiry countdown, now at 9m 5xs. kill 3 removes the text display, and the next entities
        // listing shows fresh #4 and #5.
        String out = play("recovery: {walkback-seconds: 2}", "join Steve", "give Steve storage DIRT", "die Steve",
                "entities", "wait 2", "entities", "kill 3", "wait 2", "entities");
        assertTrue(out.contains("(world) / Walk back: "), out);
        assertTrue(out.contains("[entity #3] TextDisplay world 0.5 65.6 0.5 \"Here lies Steve / 0, 64, 0 (world) / Expires in 9m 5"), out);
        assertTrue(out.contains("[entity #4] BlockDisplay") && out.contains("[entity #5] TextDisplay"), out);
        // Once #3 is killed, the old block display #2 must be replaced too, not left beside the
        // new pair.
        assertFalse(out.substring(out.indexOf("#3 removed")).contains("[entity #2]"), out);
        // The totem block is at 0, 64, 0, so the flames rise from its centre at 0.5, 64.5, 0.5.
        assertTrue(out.contains("[world] particles FLAME x6 at world 0.5 64.5 0.5"), out);
        String quiet = play("totem: {ambient-particles: false}", "join Steve", "give Steve storage DIRT", "die Steve", "wait 2");
        assertFalse(quiet.contains("particles"), quiet);
    }

    @Test
    void bossBarPointsTheOwnerToTheTotem() throws Exception {
        // The bar's colour and style come from config. Moving to a world other than the totem's
        // makes the bar name the totem's world instead of a distance.
        String out = play("indicator: {bossbar: {color: BLUE, style: NOTCHED_10}}", "join Steve", "give Steve storage DIRT",
                "move Steve world 100.5 64 0.5", "die Steve", "wait 2", "bars Steve",
                "move Steve world_nether 0 64 0", "wait 1", "bars Steve");
        // The totem stands at x 100, z 0, so the title expects 100 blocks to the east and the 9m
        // 5xs countdown.
        Matcher bar = Pattern.compile("\\[bar Steve] \"Your Ember Death Totem - 100b E \\(9m 5\\ds\\)\" progress (\\S+) BLUE NOTCHED_10")
                .matcher(out);
        assertTrue(bar.find(), out);
        // Progress under 1.0 after the wait shows that the bar drains as time passes.
        assertTrue(Float.parseFloat(bar.group(1)) < 1.0f, out);
        assertTrue(out.contains("[bar Steve] \"Your Ember Death Totem - in world (9m 5"), out);
        String off = play("indicator: {bossbar: {enabled: false}}", "join Steve", "give Steve storage DIRT", "die Steve", "wait 2");
        assertFalse(off.contains("boss bar"), off);
    }

    @Test
    void walkingBackOutAndInAgainRecoversForFree() throws Exception {
        // Steve's totem is at 100, 64, 100. Stepping to 101, 64, 100, one block away and inside
        // the 30s window, returns the off-hand shield and the 50 exp as well. The two remaining
        // entity lines belong to Alex's totem.
        String out = play("recovery: {walkback-seconds: 30}", "join Alex", "join Steve", "give Steve storage DIAMOND 3",
                "give Steve offhand SHIELD", "exp Steve 50", "move Steve world 100 64 100", "die Steve",
                "give Alex storage DIRT", "die Alex", "wait 2", "move Steve world 101 64 100", "wait 2", "inv Steve", "entities");
        assertTrue(out.contains("[Steve] You walked back to your death totem and recovered everything."), out);
        assertTrue(out.contains("[inv Steve] storage: DIAMOND x3; armor: ; off-hand: SHIELD x1; exp: 50"), out);
        // Alex died at the spawn and never left the radius, so the totem stays.
        assertFalse(out.contains("[Alex] You walked back"), out);
        assertEquals(2, count(out, "[entity #"), out);
    }

    @Test
    void paidRecoveryChargesAndGivesEverythingBackOnce() throws Exception {
        // Balance 1000 minus the default cost of 500 leaves 500.0. The totem's displays are gone
        // and the extinguish sound plays.
        String out = play(null, "join Steve", "money Steve 1000", "give Steve storage DIAMOND 3",
                "give Steve armor DIAMOND_HELMET", "give Steve offhand SHIELD", "exp Steve 50", "die Steve",
                "cmd Steve /deathtotem recover", "balance Steve", "inv Steve", "entities");
        assertTrue(out.contains("[Steve] You paid $500.0 and recovered everything."), out);
        assertTrue(out.contains("[balance Steve] 500.0"), out);
        assertTrue(out.contains("[inv Steve] storage: DIAMOND x3; armor: DIAMOND_HELMET x1; off-hand: SHIELD x1; exp: 50"), out);
        assertTrue(out.contains("[world] sound BLOCK_FIRE_EXTINGUISH"), out);
        assertFalse(out.contains("[entity #"), out);
    }

    @Test
    void recoveryErrorPaths() throws Exception {
        // In order: recover before any death gets no totem, recover from the console is
        // players-only, and recover away from the totem fails because restore-anywhere is off.
        // Next to the totem, 100 of the 500 needed is refused, so both displays remain.
        String out = play("recovery: {restore-anywhere: false}", "join Steve", "cmd Steve totem recover",
                "cmd console totem recover", "money Steve 100", "give Steve storage DIRT", "move Steve world 100 64 100",
                "die Steve", "cmd Steve totem recover", "move Steve world 101 64 100", "cmd Steve totem recover", "entities");
        assertTrue(out.contains("[Steve] You have no death totem."), out);
        assertTrue(out.contains("[console] Only players can recover a death totem."), out);
        assertTrue(out.contains("[Steve] You must stand near your death totem to recover it."), out);
        assertTrue(out.contains("[Steve] You need $500.0 to recover your death totem."), out);
        assertEquals(2, count(out, "[entity #"), out);
        // The same script is run without an economy: the default cost cannot be paid, while a cost
        // of 0 needs no economy at all.
        String[] lines = { "join Steve", "give Steve storage DIRT", "die Steve", "cmd Steve totem recover", "inv Steve" };
        String noEconomy = play(null, false, lines);
        assertTrue(noEconomy.contains("[Steve] No economy is available to pay for the recovery."), noEconomy);
        String free = play("recovery: {cost: 0}", false, lines);
        assertTrue(free.contains("[Steve] You recovered everything for free."), free);
        assertTrue(free.contains("[inv Steve] storage: DIRT x1"), free);
    }

    @Test
    void totemExpiresAndItsItemsAreGone() throws Exception {
        // The 3s wait outlasts the 2s expiry, so the totem burns out with smoke and the diamond is
        // not returned.
        String out = play("recovery: {expire-seconds: 2}", "join Steve", "give Steve storage DIAMOND", "die Steve",
                "wait 3", "entities", "cmd Steve totem recover", "inv Steve");
        assertTrue(out.contains("[world] particles SMOKE x40"), out);
        assertTrue(out.contains("[Steve] Your death totem has expired."), out);
        assertTrue(out.contains("[Steve] The items it held are gone."), out);
        assertTrue(out.contains("[Steve] You have no death totem."), out);
        assertFalse(out.contains("[entity #") || out.contains("DIAMOND x1"), out);
    }

    @Test
    void adminDiscardsATotem() throws Exception {
        // Alex lacks the admin permission and Nobody matches no totem. After the console's discard
        // and a restart nothing is reloaded, so the discard was saved.
        String out = play(null, "join Alex", "join Steve", "give Steve storage DIRT", "die Steve",
                "cmd Alex deathtotem discard Steve", "cmd console deathtotem discard Nobody",
                "cmd console deathtotem discard Steve", "restart", "entities", "cmd Steve totem recover");
        assertTrue(out.contains("[Alex] You may not do that."), out);
        assertTrue(out.contains("[console] Nobody has no death totem."), out);
        assertTrue(out.contains("[console] The death totem of Steve was discarded."), out);
        assertFalse(out.contains("[entity #"), out);
        assertTrue(out.contains("[Steve] You have no death totem."), out);
    }

    @Test
    void totemsSurviveARestartButNotExpiryOrAMissingWorld() throws Exception {
        // The file is written at run0 before the first play, so the plug-in finds it on its first
        // load.
        Path data = dir.resolve("run0/plugins/EmberDeathTotems/totems.yml");
        Files.createDirectories(data.getParent());
        // expires-at 1 is already past and Old's totem is dropped. Ghost's never expires, so only
        // the unloaded world mars excludes it, with a warning.
        Files.writeString(data, "totems:\n"
                + "  0: {owner-id: 00000000-0000-0000-0000-000000000001, owner-name: Old, world: world, expires-at: 1}\n"
                + "  1: {owner-id: 00000000-0000-0000-0000-000000000002, owner-name: Ghost, world: mars, expires-at: "
                + Long.MAX_VALUE + "}\n");
        String out = play(null, "join Steve", "money Steve 1000", "give Steve storage DIAMOND 3", "give Steve offhand SHIELD",
                "exp Steve 50", "die Steve", "restart", "entities", "cmd Steve totem recover", "inv Steve");
        // The first load keeps neither saved totem and reports 0. After Steve dies and the server
        // restarts, 1 is loaded.
        assertTrue(out.contains("WARNING: Skipping totem for Ghost — world 'mars' not loaded."), out);
        assertTrue(out.contains("INFO: Loaded 0 active Ember Death Totem(s)."), out);
        assertTrue(out.contains("INFO: Loaded 1 active Ember Death Totem(s)."), out);
        // The reloaded totem spawns new displays from #4, and #2 from before the restart is not
        // listed.
        assertTrue(out.contains("[entity #4] BlockDisplay") && !out.contains("[entity #2]"), out);
        assertNotEquals(-1, out.indexOf("[inv Steve] storage: DIAMOND x3; armor: ; off-hand: SHIELD x1; exp: 50"), out);
    }
}
