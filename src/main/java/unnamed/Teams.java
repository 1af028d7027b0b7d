package unnamed;

import phone.Midlet;

/**
 * The computer's tanks, run offline or by the host: each one shoots at an enemy it sees in line,
 * otherwise heads for an ordered goal, its patrol path, its leader, its prey or its home cell.
 * Offline the player's team fights every other team; in a network match every team is hostile.
 */
public final class Teams {

    // Cells: how far a tank shoots along a line and how far it hunts. Times in ms.
    private static final int RANGE = 6, SIGHT = 10, THINK_MS = 250, GIVE_UP_MS = 3000;
    private static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1};
    // Path search buffers: the cell each cell was reached from, and the search queue.
    private static int[] trail = null, queue = null;

    /**
     * At level start, on the units the loader has just made (no plan, no orders yet): every unit at
     * rest on its own cell.
     */
    public static void reset() {
        Unit[][] teams = SceneLoader.unitsByTeam;
        trail = queue = null;
        if (teams == null || SceneLoader.cellGrid == null) {
            return;
        }
        for (int t = 0; t < teams.length; t++) {
            for (int s = 0; teams[t] != null && s < teams[t].length; s++) {
                Unit u = teams[t][s];
                if (u != null) {
                    u.capacity = u.width;
                    u.ammo = u.height;
                    // the HUD arrow leads only to enemies that fight and stand on the map
                    u.hidden = u.inactive || !onMap(u);
                }
            }
        }
    }

    /** Once a frame: decides for every computer tank on the map that can act. */
    public void update() {
        Unit[][] teams = SceneLoader.unitsByTeam;
        if (teams == null || SceneLoader.cellGrid == null) {
            return;
        }
        long now = Midlet.currentTime;
        for (int t = 0; t < teams.length; t++) {
            if (teams[t] == null || Game.networked && t < Game.playerCount && GameFlow.cellValues[t] == 1) {
                continue;
            }
            for (int s = 0; s < teams[t].length; s++) {
                Unit u = teams[t][s];
                if (u != null && !(t == GameFlow.localTeam && s == 0) && !u.immune && u.activity < 11
                        && !u.effectActive && onMap(u)) {
                    think(u, now);
                }
            }
        }
    }

    private static void think(Unit u, long now) {
        Unit target = nearestEnemy(u);
        if (!u.inactive && target != null) {
            int d = lineTo(u, target);
            if (d != -2) {
                if (u.facing == d) {
                    u.shoot();
                } else if (u.idle()) {
                    u.tryStep(d);
                }
                return;
            }
        }
        if (!u.idle() || now < u.nextThink && !u.needsRedraw) {
            return;
        }
        u.needsRedraw = false;
        u.nextThink = now + THINK_MS;
        boolean stuck = u.blockedSince != 0L && now - u.blockedSince > GIVE_UP_MS;
        int gx = -1, gy = -1;
        if (u.goalX >= 0) {
            if (Math.abs(u.goalX - u.width) + Math.abs(u.goalY - u.height) <= 1 || stuck) {
                u.goalX = u.goalY = -1;
                u.blockedSince = 0L;
            } else {
                gx = u.goalX;
                gy = u.goalY;
            }
        }
        if (gx < 0 && u.waypoints != null && u.waypoints.length > 0) {
            int k = u.waypointIndex % u.waypoints.length;
            if (u.width == u.waypoints[k][0] && u.height == u.waypoints[k][1] || stuck) {
                if (!stuck) {
                    if (u.waitStart == 0L) {
                        u.waitStart = now;
                    }
                    if (u.spawnPoint != null && k < u.spawnPoint.length && now - u.waitStart < u.spawnPoint[k]) {
                        return;
                    }
                }
                k = u.waypointIndex = (k + 1) % u.waypoints.length;
                u.waitStart = u.blockedSince = 0L;
            }
            gx = u.waypoints[k][0];
            gy = u.waypoints[k][1];
        }
        if (gx < 0 && u.leader != null) {
            Unit l = u.leader;
            if (l.activity == 41 || SceneLoader.unitsByTeam[l.mode][l.state] != l) {
                u.leader = null;
            } else if (Math.abs(l.width - u.width) + Math.abs(l.height - u.height) > 2) {
                gx = l.width;
                gy = l.height;
            } else {
                return;
            }
        }
        if (gx < 0) {
            if (u.enabled == 2 && target != null) {
                gx = target.width;
                gy = target.height;
            } else if (u.enabled != 0 && Unit.inMap(u.homeX, u.homeY)) {
                gx = u.homeX;
                gy = u.homeY;
            }
        }
        if (!Unit.inMap(gx, gy) || gx == u.width && gy == u.height) {
            return;
        }
        int d = firstStep(u, gx, gy);
        if (d != -2) {
            int x = u.width + Unit.dx(d), y = u.height + Unit.dy(d);
            if (!u.inactive && SceneLoader.tileRateAt(x, y) == 0 && SceneLoader.pathRateAt(x, y) != 0) {
                // the way leads through a destructible tile: shoot it first
                if (u.facing == d) {
                    u.shoot();
                } else {
                    u.tryStep(d);
                }
                return;
            }
            if (SceneLoader.cellGrid[1][x][y] == null && u.tryStep(d)) {
                u.blockedSince = 0L;
                return;
            }
        }
        if (u.blockedSince == 0L) {
            u.blockedSince = now;
        }
    }

    private static boolean onMap(Unit u) {
        return Unit.inMap(u.width, u.height) && SceneLoader.cellGrid[1][u.width][u.height] == u;
    }

    private static boolean hostile(PlayerStats a, PlayerStats b) {
        if (Game.networked) {
            return a.mode != b.mode;
        }
        return (a.mode == GameFlow.localTeam) != (b.mode == GameFlow.localTeam);
    }

    /** The closest living enemy on the map within SIGHT cells, or null. */
    private static Unit nearestEnemy(Unit u) {
        Unit[][] teams = SceneLoader.unitsByTeam;
        Unit best = null;
        int bestDist = SIGHT + 1;
        for (int t = 0; t < teams.length; t++) {
            for (int s = 0; teams[t] != null && s < teams[t].length; s++) {
                Unit v = teams[t][s];
                if (v != null && !v.immune && hostile(u, v) && onMap(v)) {
                    int dist = Math.abs(v.width - u.width) + Math.abs(v.height - u.height);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = v;
                    }
                }
            }
        }
        return best;
    }

    /**
     * The facing from u toward v when v is in the same row or column within RANGE and nothing
     * stops a shot between them (walls that shots cannot pass, friendly units); otherwise -2.
     */
    private static int lineTo(Unit u, Unit v) {
        int dx = v.width - u.width, dy = v.height - u.height;
        if (dx != 0 && dy != 0 || Math.abs(dx) + Math.abs(dy) > RANGE) {
            return -2;
        }
        int d = Unit.dir(dx, dy);
        for (int x = u.width + Unit.dx(d), y = u.height + Unit.dy(d); x != v.width || y != v.height;
             x += Unit.dx(d), y += Unit.dy(d)) {
            PlayerStats other = SceneLoader.cellGrid[1][x][y];
            if (SceneLoader.tileRateAt(x, y) == 0 && SceneLoader.tileFlagAt(x, y) != 125
                    || other != null && !hostile(u, other)) {
                return -2;
            }
        }
        return d;
    }

    /**
     * Breadth-first search over the cells u may plan through; returns the facing of the first step
     * toward (gx, gy), or -2 when it cannot be reached. The goal cell itself may be occupied.
     */
    private static int firstStep(Unit u, int gx, int gy) {
        int w = SceneLoader.mapWidth, h = SceneLoader.mapHeight, n = w * h;
        if (trail == null || trail.length < n) {
            trail = new int[n];
            queue = new int[n];
        }
        for (int i = 0; i < n; i++) {
            trail[i] = -1;
        }
        int start = u.width * h + u.height, goal = gx * h + gy, head = 0, tail = 0;
        trail[start] = start;
        queue[tail++] = start;
        while (head < tail) {
            int c = queue[head++];
            if (c == goal) {
                while (trail[c] != start) {
                    c = trail[c];
                }
                return Unit.dir(c / h - u.width, c % h - u.height);
            }
            for (int k = 0; k < 4; k++) {
                int x = c / h + DX[k], y = c % h + DY[k];
                if (x >= 0 && y >= 0 && x < w && y < h && trail[x * h + y] == -1
                        && (x * h + y == goal || !SceneLoader.canPlaceAt(u, x, y))) {
                    trail[x * h + y] = c;
                    queue[tail++] = x * h + y;
                }
            }
        }
        return -2;
    }
}
