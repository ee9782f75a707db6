/**
 * The player tank: up to two bullets, 100 frames of protection after each respawn, and game over
 * when lives drop below zero.
 */
public final class PlayerTank extends Tank {

    protected int lives = 2;
    public int score;
    private Bullet bullet; //the player can have up to two bullets at once
    private Bullet secondBullet;
    private int cooldown; //frames during which the player cannot be hit

    private Explosion explosion;

    private boolean moving, fireRequested;

    private static final int[][] frameTable = {{0}, {1}, {2}, {3}};

    PlayerTank() {
        speed = 3;
        secondBullet = null;
        bullet = null;
    }

    protected final int[][] getFrameSequences() {
        return frameTable;
    }

    public final void update() {
        super.update();

        //try moving
        if (moving) {
            tryMove();
        }

        //the player is protected until the cooldown has finished
        if (cooldown > 0) {
            cooldown--;
        }

        if (fireRequested) {
            // The latch gives one shot per press. It clears only when fire is released.
            if (!fireLatched) {
                fireLatched = true;

                // Fires only while a slot is empty. If the pool is full the slot stays null and
                // the next press retries.
                if (bullet == null || secondBullet == null) {
                    //get the position where the bullet shall be created
                    int bX = getRefPixelX();
                    int bY = getRefPixelY();
                    switch (direction) {
                        case 0: //up
                            // The bullet starts 8 pixels ahead of the tank's reference pixel in
                            // its facing direction.
                            bY -= 8;
                            break;
                        case 2: //down
                            bY += 8;
                            break;
                        case 1: //right
                            bX += 8;
                            break;
                        case 3: //left
                            bX -= 8;
                            break;
                    }
                    //fire the bullet
                    if (bullet == null) {
                        bullet = Bullet.fire(bX, bY, direction, 6, true, 1);
                    } else {
                        // The second bullet travels faster than the first (8 against 6).
                        secondBullet = Bullet.fire(bX, bY, direction, 8, true, 1);
                    }
                }
            }
        } else // don't fire again if the key is pressed continuously
        {
            fireLatched = false;
        }

        //remove the bullet if it is no longer valid
        if (bullet != null && !bullet.isVisible()) {
            bullet = null;
        }
        if (secondBullet != null && !secondBullet.isVisible()) {
            secondBullet = null;
        }
    }

    public final void onShot() {
        // Hits are ignored while the respawn protection lasts.
        if (cooldown > 0) {
            return;
        }
        explode();
    }

    protected final void explode() {
        explosion = Explosion.spawn(getRefPixelX(), getRefPixelY(), 1);
        setVisible(false);
        // Starting from 2 lives, the third destruction takes lives to -1 and ends the game.
        lives--;
        //no lives left
        if (lives < 0) {
            BattleTankMIDlet.gameOver();
        } else {
            // The explosion owner is set only when a life remains.
            explosion.owner = this;
        }
    }

    public final void onDestroyed() {
        show();
        layerManager.append(this);
    }

    public final void show() {
        // Respawn at 96,160, facing up, protected for 100 frames.
        setPosition(96, 160);
        cooldown = 100;
        setDirection(0);
        setVisible(true);
    }

    public final void setMovement(int dir, boolean fire) {
        setDirection(dir);
        // -1 means no direction key is held, so the tank stops.
        moving = dir != -1;
        fireRequested = fire;
    }
}
