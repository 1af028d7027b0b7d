/*
 * Holds one participant's combat and inventory state and applies events to it. apply reads a
 * second PlayerStats as an event descriptor: its type picks which of its fields (progress, lives,
 * shield, speed, repeat, bonus, itemCounts) change this object's curX buffer, hp, shield, score,
 * timers and item counts. Whenever mode equals GameFlow.localTeam and state is 0, apply also
 * rebuilds the shared Game.hudLabels, and most event types play a sound through GameMain.sound.
 * rotateBack and rotateForward move itemIndex around slots 1 to 8, the same slots that item events
 * fill. reset clears the timer and effect fields.
 */
package unnamed;

import phone.Midlet;

public class PlayerStats {
    public int width, height, capacity, ammo, targetId = -1, sourceId = -1, hits = 0, misses = 0, combo = 0, streak = 0;
    /**
     * Ceiling for each itemCounts slot; apply clamps item additions to it.
     */
    public static short maxItemCount = 999;
    /**
     * Indexed by item slot; item events write only slots 1 to 8 (type minus 15), and itemIndex
     * stays in that range, so slot 0 is not touched by them.
     */
    public short[] itemCounts = new short[9];
    public boolean[] unlocked = { false, false, false, false, false, false, false, false, false, false };
    public byte gridCol = 4, gridRow = 4, gridDepth = 4;
    public int prevState = -1, state = -1;
    public int mode;
    public static boolean running = false;
    public static int maxTicks = 300, tickLimit = 30;
    public int scale = 100;
    public byte rank = 4;
    public int  score = 0;
    public boolean immune = false;
    /**
     * curX is a buffer that absorbs damage before hp, with maxX as its full value; progress tracks
     * curX as a share of scale.
     */
    public int  lives = 0,
                progress = 0,
                maxX = 100,
                curX = 100,
                multiplier = 0,
                speed = 1,
                repeat = 1;
    /**
     * All in milliseconds; apply copies defaultDuration or defaultLimit into duration when the
     * matching timer starts.
     */
    public long startTime = 0L,
                duration = 0L,
                defaultDuration = 30000L,
                endTime = 0L,
                defaultLimit = 30000L;
    public int bonus = 0;
    public boolean effectActive = false;
    public long lastTime = Midlet.currentTime;
    public long timerStart = 0L;
    /**
     * Milliseconds; event types 6 and 7 switch the effect on only when more than this has passed
     * since timerStart.
     */
    public long interval = 7000L;
    public int level = 0;
    public int exp = 0;
    public int kills = 0;
    public int code = 2358;
    public int shield = 0;
    public int shieldMax = 100;
    public int hpMax = 100;
    public int hp = 100;
    public byte type = -1;
    public byte itemIndex = 1;

    /**
     * Types 0-5 and 8 deal damage, 6-7 toggle the timed effect, 12 refills curX, 13 adds lives,
     * 14 and 24 start timers, 15 restores hp and shield, and 16-23 add items. Any other type only
     * triggers the HUD refresh at the end.
     */
    public final void apply(PlayerStats presentData) {
        // div and mult scale hp loss and score only for the damage types: type 4 quarters them,
        // type 5 quadruples them, and all others keep 1.
        int div = 1;
        int mult = 1;
        switch(presentData.type) {
            case -1:
                System.out.println(" ");
            break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                if (presentData.type == 2)
                    Midlet.vibrate(250);
                if (presentData.type == 4)
                    div = 4;
                if (presentData.type == 5)
                    mult = 4;

                // Damage goes to curX first. With curX 100, maxX 100, scale 100 and an incoming
                // 30, the next branch leaves curX 70 and progress 70. An incoming value exactly
                // equal to curX empties it and leaves hp untouched.
                if(curX == presentData.progress) {
                    curX = 0;
                    if(!immune)
                        score += presentData.progress;
                    progress = 0;
                }
                else if(curX > presentData.progress) {
                    curX -= presentData.progress;
                    if(!immune)
                        score += presentData.progress;
                    progress = curX * scale / maxX;
                }
                else {
                    // Overflow case: with curX 30 and incoming 50 at mult 1, div 1, curX is
                    // emptied and hp drops by 20. Shield is then recomputed in proportion to hp,
                    // so hp 80 with both maxima at 100 gives shield 80.
                    if(curX > 0) {
                        if(!immune)
                            score += curX;
                        hp -= mult * (presentData.progress - curX) / div;
                        if(!immune)
                            score += mult * curX / div;
                        shield = hp * shieldMax / hpMax;
                        curX = 0;
                        progress = 0;
                    }
                    else {
                        hp -= mult * presentData.progress / div;
                        if(!immune)
                            score += mult * presentData.progress / div;
                        curX = 0;
                        progress = 0;
                        shield = hp * shieldMax / hpMax;
                    }
                }
                // Clamping after all branches keeps hp, and the shield derived from it, from going
                // negative when the hit exceeds what is left.
                if(hp < 0) {
                    shield = 0;
                    hp = 0;
                }
                // Only types 3, 4, 5 and 8 rescale bonus as a percentage of multiplier and stamp
                // lastTime; types 0, 1 and 2 leave both unchanged.
                if (presentData.type == 3 || presentData.type == 8 || presentData.type == 4
                        || presentData.type == 5) {
                    bonus = multiplier * presentData.bonus / 100;
                    lastTime = Midlet.currentTime;
                }
                // Any damage event cancels a running timed effect.
                if (effectActive) {
                    effectActive = false;
                    timerStart = 0L;
                }
                if (mode == GameFlow.localTeam && state == 0) {
                    // The HUD shows curX and hp scaled by 100/150, so an hp of 150 displays as
                    // 100.
                    Game.hudLabels[1] = new Label(curX * 100 / 150 + "");
                    Game.hudLabels[2] = new Label(hp * 100 / 150 + "");
                }
            break;
            case 6:
            case 7:
                // Toggles by elapsed time. After more than interval milliseconds since timerStart,
                // the effect turns on and the clock restarts. An earlier event turns an active
                // effect off and resets timerStart to 0.
                if (Midlet.currentTime - timerStart > interval) {
                    if (!effectActive)
                        effectActive = true;
                    timerStart = Midlet.currentTime;
                } else if (effectActive) {
                    effectActive = false;
                    timerStart = 0L;
                }
            break;
            case 12:
                // Adds presentData.progress percent of maxX: at maxX 100 and scale 100, a refill
                // of 25 raises curX by 25. Both values are capped, at scale and maxX, only once
                // progress reaches scale.
                curX += maxX * presentData.progress / scale;
                progress += presentData.progress;
                if ( progress >= scale) {
                    progress = scale;
                    curX = maxX;
                }
                if (mode == GameFlow.localTeam && state == 0)
                    Game.hudLabels[1] = new Label(curX * 100 / 150 + "");
                GameMain.sound.play(5, 1);
            break;
            case 13:
                lives += presentData.lives;
                if (mode == GameFlow.localTeam && state == 0)
                    Game.hudLabels[0] = new Label(lives + "");
                GameMain.sound.play(5, 1);
            break;
            case 14:
                speed = presentData.speed;
                startTime = Midlet.currentTime;
                Game.effectStart = Midlet.currentTime;
                duration = defaultDuration;
                // duration is in milliseconds, so the default 30000 gives sec 30 and the label
                // ":30"; values under 10 get a leading zero.
                int sec = (int) (duration / 1000) % 60;
                Game.timeLabelAlt = new Label(sec < 10 ? ":0" + sec : ":" + sec);
                // This timer resets repeat, and type 24 resets speed, so each of the two timed
                // modes overrides the other.
                repeat = 1;
                GameMain.sound.play(5, 1);
            break;
            case 15:
                // Restores hp in the same proportion as the shield gain. Once shield reaches
                // shieldMax both are set to full, so with both maxima at 100, shield 60 plus 50
                // ends at shield 100 and hp 100.
                hp += hpMax * presentData.shield / shieldMax;
                shield += presentData.shield;
                if (shield >= shieldMax) {
                    shield = shieldMax;
                    hp = hpMax;
                }
                if (mode == GameFlow.localTeam && state == 0)
                    Game.hudLabels[2] = new Label(hp * 100 / 150 + "");
                GameMain.sound.play(5, 1);
            break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Types 16 to 23 map to slots 1 to 8. A total that would reach maxItemCount is
                // clamped to it, so 990 plus 20 stores 999.
                if(itemCounts[presentData.type - 15] + presentData.itemCounts[presentData.type - 15] < maxItemCount )
                    itemCounts[presentData.type - 15] += presentData.itemCounts[presentData.type - 15];
                else
                    itemCounts[presentData.type - 15] = maxItemCount;
                
                if (mode == GameFlow.localTeam && state == 0) {
                    // Slots are marked unlocked only while the local-team HUD condition holds.
                    if (!unlocked[presentData.type - 15 ])
                        unlocked[presentData.type - 15 ] = true;
                    Game.hudLabels[3] = new Label(itemCounts[itemIndex]+ "");
                }
                GameMain.sound.play(5, 1);
            break;
            case 24:
                repeat = presentData.repeat;
                Game.effectStart = Midlet.currentTime;
                endTime = Midlet.currentTime;
                duration = defaultLimit;
                sec = (int) (duration / 1000) % 60;
                Game.timeLabelAlt = new Label(sec < 10 ? ":0" + sec : ":" + sec);
                speed = 1;
                GameMain.sound.play(5, 1);
            break;
            default:
            break;
        }

        // Runs after every event type, so the HUD refreshes even for types that change nothing.
        if (mode == GameFlow.localTeam && state == 0) {
            Game.hudLabels[1] = new Label(curX * 100 / 150 + "");
            Game.hudLabels[2] = new Label(hp * 100 / 150 + "");
            Game.hudLabels[3] = new Label(itemCounts[itemIndex] + "");
        }
    }

    // selects the previous item slot, wrapping from 1 to 8
    public final void rotateBack(byte t) {
        // Values outside 1 to 8 leave itemIndex unchanged.
        switch (t) {
            case 1:
                itemIndex = 8;
            return;
            case 2:
                itemIndex = 1;
            return;
            case 3:
                itemIndex = 2;
            return;
            case 4:
                itemIndex = 3;
            return;
            case 5:
                itemIndex = 4;
            return;
            case 6:
                itemIndex = 5;
            return;
            case 7:
                itemIndex = 6;
            return;
            case 8:
                itemIndex = 7;
            break;
            default:
            break;
        }
    }

    // selects the next item slot, wrapping from 8 to 1
    public final void rotateForward(byte t) {
        // Any other value of t leaves itemIndex as it was.
        switch (t) {
            case 1:
                itemIndex = 2;
            return;
            case 2:
                itemIndex = 3;
            return;
            case 3:
                itemIndex = 4;
            return;
            case 4:
                itemIndex = 5;
            return;
            case 5:
                itemIndex = 6;
            return;
            case 6:
                itemIndex = 7;
            return;
            case 7:
                itemIndex = 8;
            return;
            case 8:
                itemIndex = 1;
            break;
            default:
            break;
        }
    }

    /**
     * Clears only timer, effect and bonus state; hp, shield, score, lives and item counts are
     * kept.
     */
    public final void reset() {
        speed = 1;
        repeat = 1;
        startTime = 0L;
        endTime = 0L;
        bonus = 0;
        effectActive = false;
        lastTime = 0L;
        timerStart = 0L;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
