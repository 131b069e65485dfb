/**
 * Drives the player unit through a state machine: 0 waits at home (0,48), 5 walks to a lane, 1
 * stands ready, 2 and 4 lunge at the attacked lane, 3 lands and goes back to 1 on the next step,
 * and 6 walks home. Each move interpolates linearly over a fixed time from lastX/lastY to the
 * point computeX and computeY give for the current lane and tier. attack spends
 * Game.counters[tier] above tier 0 and applies damage at once through hitCells, which updates
 * Game.hits or Game.misses and may splash onto neighbouring cells.
 */
class Unit
{
    int state;
    int y;
    int x;
    int timer;
    /**
     * Index 0–8 into Game.targets as a row-major 3×3 grid; 4 is the centre.
     */
    int lane;
    /**
     * Start of the current move; set whenever a move completes.
     */
    int lastX;
    int lastY;
    int tier;
    
    Unit() {
        this.setTier(0);
    }
    
    /**
     * A tier change refills that tier's counter (20 for tier 0, 10 otherwise) and starts a walk to
     * the centre lane from the current position.
     */
    void setTier(int theTier) {
        this.tier = theTier;
        this.state = 5;
        this.timer = 0;
        this.lane = 4;
        final byte[] counterMax = { 20, 10, 10, 10 };
        Game.counters[theTier] = counterMax[theTier];
    }
    
    void startWalk() {
        this.state = 5;
        this.timer = 0;
        this.lane = 4;
    }
    
    /**
     * Puts the unit at home in state 0; timer and lane are left as they are.
     */
    public void reset() {
        this.x = 0;
        this.lastX = 0;
        this.y = 48;
        this.lastY = 48;
        this.state = 0;
    }
    
    /**
     * State 6 always heads for (0,48), so the lane set here does not shape the path home.
     */
    void startReturn() {
        this.state = 6;
        this.timer = 0;
        this.lane = 4;
    }
    
    /**
     * Accepted only while ready with a positive counter; tier 0's counter is never spent. Damage
     * lands here, before the lunge is animated.
     */
    boolean attack(final int target) {
        if (this.state != 1 || Game.counters[this.tier] <= 0) {
            return false;
        }
        this.state = 2;
        this.timer = 0;
        this.lane = target;
        if (this.tier != 0) {
            --Game.counters[this.tier];
        }
        this.hitCells();
        return true;
    }
    
    /**
     * Time is added before the state is handled; returns false only in state 1 when the tier's
     * counter is empty.
     */
    boolean advance(int time) {
        this.timer += time;
        switch (this.state) {
            default: {
                return true;
            }
            case 1: {
                if (Game.counters[this.tier] <= 0) {
                    return false;
                }
                return true;
            }
            case 2:
            case 4: {
                // After 100 units the lunge turns into state 4, which draw shows with the impact
                // sprite; at 200 it snaps to the target and lands.
                if (this.timer >= 100) {
                    this.state = 4;
                }
                if (this.timer >= 200) {
                    this.timer = 0;
                    this.state = 3;
                    this.y = this.computeY(this.y);
                    this.x = this.computeX(this.x, this.y);
                    this.lastX = this.x;
                    this.lastY = this.y;
                    return true;
                }
                final int endY = this.computeY(0);
                final int endX = this.computeX(0, endY);
                final int deltaX = endX - this.lastX;
                final int deltaY = endY - this.lastY;
                // Example: lastY 48 towards endY 8 at timer 50 gives 48 + (-40 × 50) / 200 = 38.
                this.x = this.lastX + deltaX * this.timer / 200;
                this.y = this.lastY + deltaY * this.timer / 200;
                return true;
            }
            case 5: {
                if (this.timer >= 300) {
                    this.timer = 0;
                    this.state = 1;
                    this.y = this.computeY(this.y);
                    this.x = this.computeX(this.x, this.y);
                    this.lastX = this.x;
                    this.lastY = this.y;
                    return true;
                }
                final int endY = this.computeY(0);
                final int endX = this.computeX(0, endY);
                final int deltaX = endX - this.lastX;
                final int deltaY = endY - this.lastY;
                // From home (0,48) to the tier-0 centre cell (0,4), timer 150 gives y = 48 + (-44
                // × 150) / 300 = 26.
                this.x = this.lastX + deltaX * this.timer / 300;
                this.y = this.lastY + deltaY * this.timer / 300;
                return true;
            }
            case 6: {
                // Ends exactly on the home point, matching reset.
                if (this.timer >= 300) {
                    this.timer = 0;
                    this.state = 0;
                    this.x = 0;
                    this.lastX = 0;
                    this.y = 48;
                    this.lastY = 48;
                    return true;
                }
                final int endX = 0;
                final int endY = 48;
                final int deltaX = endX - this.lastX;
                final int deltaY = endY - this.lastY;
                this.x = this.lastX + deltaX * this.timer / 300;
                this.y = this.lastY + deltaY * this.timer / 300;
                return true;
            }
            case 3: {
                // The timer was zeroed on landing and time is added first, so with non-negative
                // time this fires on the very next call.
                if (this.timer >= 0) {
                    this.state = 1;
                    this.timer = 0;
                    return true;
                }
                return true;
            }
        }
    }
    
    /**
     * Column c = lane % 3 gives a base of 16 − 16c (24 − 24c above tier 1), plus that base scaled
     * by moveY − 4; the first argument is ignored. Tier 0, lane 0: y 8, x = 16 + (16 × 4 >> 3) =
     * 24; lane 8: y 0, x = -16 + 8 = -8.
     */
    int computeX(final int dummy, final int moveY) {
        if (this.tier <= 1) {
            return -(this.lane % 3) * 16 + 16 + ((-(this.lane % 3) * 16 + 16) * (moveY - 4) >> 3);
        }
        return -(this.lane % 3) * 24 + 24 + ((-(this.lane % 3) * 24 + 24) * (moveY - 4) >> 4);
    }
    
    /**
     * Row r = lane / 3 gives 8 − 4r, or 12 − 6r above tier 1; the argument is ignored.
     */
    int computeY(final int dummy) {
        if (this.tier <= 1) {
            return -(this.lane / 3) * 4 + 8;
        }
        return -(this.lane / 3) * 6 + 12;
    }
    
    /**
     * Per tier, damage is 1, 2, 2, 4 and at most 1, 1, 2, 4 targets are hit, counting the lane's
     * own. Splash follows only a damaging hit on a kind 2–5 target; any target that takes no
     * damage counts as a miss.
     */
    void hitCells() {
        final byte[] power = { 1, 2, 2, 4 };
        final byte[] maxHits = { 1, 1, 2, 4 };
        final int oldKind = Game.targets[this.lane].kind;
        if (Game.targets[this.lane].takeDamage(power[this.tier])) {
            ++Game.hits;
            if (oldKind >= 2 && oldKind < 6) {
                int hits = 1;
                if (hits >= maxHits[this.tier]) {
                    return;
                }
                // splash damage on the neighbouring cells of the 3x3 grid
                final int cx = this.lane % 3;
                final int cy = this.lane / 3;
                // Neighbours are scanned row by row and only kind 2–5 targets with a sprite
                // qualify; tier 2 on lane 4 gives its one extra hit to the first such neighbour,
                // from lane 0 on, that actually takes damage.
                for (int y = cy - 1; y <= cy + 1; ++y) {
                    if (y >= 0 && y < 3) {
                        for (int x = cx - 1; x <= cx + 1; ++x) {
                            if (x >= 0 && x < 3 && (x != cx || y != cy)) {
                                final int idx = y * 3 + x;
                                final int type = Game.targets[idx].kind;
                                if (type >= 2 && type < 6) {
                                    if (Game.targets[idx].hasSprite()) {
                                        if (Game.targets[idx].takeDamage(power[this.tier])) {
                                            ++Game.hits;
                                            ++hits;
                                        }
                                        if (hits >= maxHits[this.tier]) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
        else {
            ++Game.misses;
        }
    }
    
    void draw() {
        // Per-tier offsets place the body on screen; facing follows x, so above 6 uses frame 0,
        // below -6 frame 2, otherwise the middle frame of sprites 7 + 3 × tier onward.
        final int x = this.x + new byte[] { 46, 40, 40, 24 }[this.tier];
        final int y = this.y + new byte[] { 104, 108, 96, 97 }[this.tier];
        int dir = 1;
        if (this.x < -6) {
            dir = 2;
        }
        if (this.x > 6) {
            dir = 0;
        }
        // During state 4 the impact sprite 19 is drawn first so the body is drawn over it; tier 3
        // draws three copies, other tiers one at a per-tier, per-facing offset.
        if (this.state == 4) {
            if (this.tier == 3) {
                int sx = x;
                int sy = y;
                switch (dir) {
                    case 0: {
                        sx -= 2;
                        sy -= 8;
                        Game.sprites[19].draw(sx, sy);
                        Game.sprites[19].draw(sx - 8, sy + 8);
                        Game.sprites[19].draw(sx + 10, sy);
                        break;
                    }
                    case 1: {
                        sx += 30;
                        sy -= 10;
                        Game.sprites[19].draw(sx, sy);
                        Game.sprites[19].draw(sx - 12, sy + 2);
                        Game.sprites[19].draw(sx + 12, sy + 2);
                        break;
                    }
                    case 2: {
                        sx += 62;
                        sy -= 8;
                        Game.sprites[19].draw(sx, sy);
                        Game.sprites[19].draw(sx - 10, sy);
                        Game.sprites[19].draw(sx + 8, sy + 8);
                        break;
                    }
                }
            }
            else {
                final byte[][] dx = { { -6, 7, 19 }, { -5, 8, 30 }, { -5, 14, 34 } };
                final byte[][] dy = { { -7, -10, -7 }, { -6, -7, -6 }, { -7, -8, -7 } };
                Game.sprites[19].draw(x + dx[this.tier][dir], y + dy[this.tier][dir]);
            }
        }
        switch (dir) {
            case 0: {
                Game.sprites[7 + this.tier * 3].draw(x, y);
                break;
            }
            case 1: {
                Game.sprites[7 + this.tier * 3 + 1].draw(x, y);
                break;
            }
            case 2: {
                Game.sprites[7 + this.tier * 3 + 2].draw(x, y);
                break;
            }
        }
    }
}
