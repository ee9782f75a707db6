/**
 * A "smart" enemy - it requires 2 shots to be destroyed, it turns depending
 * on the blocked directions, and it shoots if the player is in its line of fire
 */
public final class SmartTank extends EnemyTank {

    private int hitsLeft = 2; //number of hits left to destroy
    /**
     * Counts 8-frame checks before a turn decision. Starting at 5, the first decision comes on the
     * sixth check (48 frames). Resetting to 3 makes later decisions every fourth check (32
     * frames).
     */
    private int moveTimer = 5;

    private static final int[][] frameTable
            = {{8}, {9}, {10}, {11}};

    protected final int[][] getFrameSequences() {
        return frameTable;
    }

    public final void onShot() {
        hitsLeft--;
        // Explodes only when the count reaches exactly zero, on the second hit.
        if (hitsLeft == 0) {
            explode();
        }
    }

    protected final int getMoveStep() {
        return 2;
    }

    protected final int getShotSpeed() {
        return 1;
    }

    protected final int getScoreValue() {
        return 200;
    }

    //intelligent thinking :)
    protected final void think() {
        //every 8 frames, consider turning
        if ((frameCounter & 7) == 0) {
            int newDirection = -1;
            if (moveTimer == 0) {

                //which directions are blocked?
                boolean up, right, down, left;
                // Each probe is a strip as thick as one move step, just outside that side of the
                // tank.
                right = map.collides(getX() + getWidth(), getY(), speed, getHeight());
                down = map.collides(getX(), getY() + getHeight(), getWidth(), speed);
                left = map.collides(getX() - speed, getY(), speed, getHeight());
                up = map.collides(getX(), getY() - speed, getWidth(), speed);

                // Each heading prefers one side turn when that side is open. Otherwise it turns
                // the other way only if the way ahead is blocked; if not, newDirection stays -1.
                if (direction == 0) { //up
                    if (!left) {
                        newDirection = 3;
                    } else if (up) {
                        newDirection = 1;
                    }
                } else if (direction == 3) { //left
                    if (!down) {
                        newDirection = 2;
                    } else if (left) {
                        newDirection = 0;
                    }
                } else if (direction == 2) { //down
                    if (!left) {
                        newDirection = 3;
                    } else if (down) {
                        newDirection = 1;
                    }
                } else if (direction == 1) { //right
                    if (!up) {
                        newDirection = 0;
                    } else if (right) {
                        newDirection = 2;
                    }
                }

                //randomly change the direction
                if (BattleTankMIDlet.randomInt(10) > 5) {
                    newDirection = BattleTankMIDlet.randomInt(4);
                }

                setDirection(newDirection);
                moveTimer = 3;
            } else {
                moveTimer--;
            }
        }

        //see if we shall shoot
        Tank player = getPlayer();
        boolean shoot = false;
        int playerX = player.getRefPixelX();
        int playerY = player.getRefPixelY();

        int dirX = 0;
        int dirY = 0;
        if (direction == 0) { //up
            dirY = -8;
        } else if (direction == 2) { //down
            dirY = 8;
        } else if (direction == 1) { //right
            dirX = 8;
        } else if (direction == 3) { //left
            dirX = -8;
        } else {
            // An unknown heading means no line of fire this frame.
            return;
        }

        //if the position is within the shot range, we must fire!
        int searchX = getRefPixelX();
        int searchY = getRefPixelY();
        // Walks from the tank's reference pixel in 8-pixel steps. Each step moves toward a 0 or
        // 208 edge, so the loop always ends. It stops at the first breakable tile.
        while (true) {
            //if there is a wall in the way, we have nothing to shoot
            if (searchX <= 0 || searchX >= 208
                    || searchY <= 0 || searchY >= 208
                    || map.hitBreakable(searchX, searchY, 0)) {
                shoot = false;
                break;
            }

            //is the player in the given shot position?
            if (searchX > playerX - 8 && searchX < playerX + 8 && searchY > playerY - 8 && searchY < playerY + 8) {
                shoot = true;
                break;
            }
            searchX += dirX;
            searchY += dirY;
        }
        if (shoot) {
            fireShot();
        }
    }
}
