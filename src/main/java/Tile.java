/**
 * Each target cell runs an animation state machine whose steps come from Game tables indexed by
 * kind and node: update moves to the next node once the timer passes that node's delay, takeDamage
 * jumps to hit, dodge or death nodes, and draw shows the node's sprite. Node flag bits mark steps
 * that resume a suspended node, call Game.onShotFromWindow, ignore damage, draw a four-frame
 * overlay, read their delay from attackWeights, or can be reset. Hits on some kinds change shared
 * Game state: lives, the unit's tier, or a board-wide sweep.
 */
class Tile
{
    private int owner;
    /**
     * Time spent in the current node; whatever exceeds a delay carries into the next node.
     */
    int timer;
    int node;
    int kind;
    int hp;
    /**
     * -1 when no node is suspended by a dodge.
     */
    int savedNode;
    int savedTimer;
    int x;
    int y;
    int index;
    
    Tile() {
        this.setKind(0);
    }
    
    /**
     * Kinds 2–5 whose first attackWeights entry is zero start at node 4 instead of 0; kind 0 gets
     * no hit points.
     */
    void setKind(final int tileKind) {
        this.kind = tileKind;
        this.node = 0;
        if (this.kind > 0) {
            this.hp = Game.hitPoints[tileKind];
        }
        else {
            this.hp = 0;
        }
        this.timer = 0;
        this.savedNode = -1;
        this.savedTimer = 0;
        if (Game.attackWeights[this.kind][0] == 0 && this.kind >= 2 && this.kind <= 5) {
            this.node += 4;
        }
    }
    
    void idle() {
    }
    
    /**
     * The delay is checked before deltaTime is added, and at most one node is passed per call; a
     * negative delay holds the node. Example: delay 100, timer 130 leaves 30, then deltaTime is
     * added.
     */
    boolean update(final int deltaTime) {
        if (this.kind < 0) {
            return true;
        }
        short delay;
        if ((Game.nodeFlags[this.kind][this.node] & 0x10) != 0x0) {
            delay = Game.attackWeights[this.kind][Game.nodeDelays[this.kind][this.node]];
        }
        else {
            delay = Game.nodeDelays[this.kind][this.node];
        }
        if (delay >= 0 && this.timer > delay) {
            this.timer -= delay;
            // Caps the carry-over so a long stall shortens the next node by at most MAX_DELTA.
            if (this.timer > GameCanvas.MAX_DELTA) {
                this.timer = GameCanvas.MAX_DELTA;
            }
            // A flag-0x1 node resumes the node saved by a dodge, together with its elapsed time;
            // with nothing saved, update returns false.
            if ((Game.nodeFlags[this.kind][this.node] & 0x1) != 0x0) {
                if (this.savedNode == -1) {
                    return false;
                }
                this.node = this.savedNode;
                this.timer += this.savedTimer;
                this.savedNode = -1;
                this.savedTimer = 0;
            }
            else if (this.kind >= 2 && this.kind < 6 && this.node == Game.hitNodes[this.kind] && this.hp <= 0) {
                this.node = Game.deathNodes[this.kind];
            }
            else {
                this.node = Game.nextNodes[this.kind][this.node];
            }
            if ((Game.nodeFlags[this.kind][this.node] & 0x2) != 0x0) {
                Game.onShotFromWindow(this.index);
            }
        }
        this.timer += deltaTime;
        return true;
    }
    
    boolean hasSprite() {
        return Game.nodeSprites[this.kind][this.node] >= 0;
    }
    
    /**
     * Returns true only when hit points were taken. A node without a sprite ignores damage above
     * 10; otherwise kind 0 jumps to its hit node and other kinds save the current node and dodge.
     */
    boolean takeDamage(final int damage) {
        if ((Game.nodeFlags[this.kind][this.node] & 0x4) != 0x0) {
            return false;
        }
        if (Game.nodeSprites[this.kind][this.node] < 0) {
            if (damage > 10) {
                return false;
            }
            if (this.kind == 0) {
                this.node = Game.hitNodes[this.kind];
            }
            else {
                this.savedNode = this.node;
                this.savedTimer = this.timer;
                this.node = Game.dodgeNodes[this.kind];
                this.timer = 0;
            }
            return false;
        }
        else {
            // Hit points floor at 0; the death step comes later, when update leaves the hit node.
            this.hp -= damage;
            if (this.hp < 0) {
                this.hp = 0;
            }
            this.node = Game.hitNodes[this.kind];
            this.timer = 0;
            if (this.kind == 1) {
                Game.onGrannyHit(this.index);
            }
            else if (this.kind == 7) {
                Game.soulDaddy.setTier(1);
            }
            else if (this.kind == 8) {
                Game.soulDaddy.setTier(2);
            }
            else if (this.kind == 9) {
                Game.soulDaddy.setTier(3);
            }
            else if (this.kind == 10) {
                // Kind 10 deals 100 to every kind 2–5 target with a sprite, counting each one that
                // takes it as a hit, resets kind-1 targets, and skips the life bonus below.
                for (int i = 0; i < Game.targets.length; ++i) {
                    final int type = Game.targets[i].kind;
                    if (type >= 2 && type < 6 && Game.targets[i].hasSprite()) {
                        if (Game.targets[i].takeDamage(100)) {
                            ++Game.hits;
                        }
                    }
                    else if (type == 1) {
                        Game.targets[i].reset();
                    }
                }
                return true;
            }
            // Kind 6 adds a life, up to 4.
            if (this.kind == 6 && Game.lives < 4) {
                ++Game.lives;
            }
            return true;
        }
    }
    
    void draw() {
        if (this.kind < 0) {
            return;
        }
        if (Game.nodeSprites[this.kind][this.node] < 0) {
            return;
        }
        Game.sprites[Game.nodeSprites[this.kind][this.node]].draw(this.x, this.y);
        if ((Game.nodeFlags[this.kind][this.node] & 0x8) != 0x0) {
            // Each overlay frame lasts 128 timer units: timer 300 gives frame 2, sprite 5, and
            // from 512 on nothing is drawn.
            final int frame = this.timer >> 7;
            if (frame < 4) {
                Game.sprites[3 + frame].draw(this.x, this.y);
            }
        }
    }
    
    void reset() {
        // Only nodes flagged 0x40 or 0x20 change: 0x40 empties the cell, and 0x20 jumps to the
        // kind's reset node, or empties the cell when that node is negative.
        if ((Game.nodeFlags[this.kind][this.node] & 0x40) != 0x0) {
            this.setKind(0);
        }
        else if ((Game.nodeFlags[this.kind][this.node] & 0x20) != 0x0) {
            if (Game.resetNodes[this.kind] < 0) {
                this.setKind(0);
            }
            else {
                this.node = Game.resetNodes[this.kind];
                this.timer = 0;
                this.savedNode = -1;
                this.savedTimer = 0;
            }
        }
    }
}
