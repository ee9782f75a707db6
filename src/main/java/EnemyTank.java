/**
 * An enemy tank: it moves getMoveStep() pixels a frame, thinks before each move and keeps one
 * bullet in flight. One hit destroys it unless onShot is overridden.
 */
abstract class EnemyTank extends Tank {

    //the slot this tank fills; it is refilled when the tank is destroyed
    int slot;
    private Bullet bullet;
    //true when the last move was blocked
    private boolean blocked;

    EnemyTank() {
        speed = getMoveStep();
    }

    protected abstract int getMoveStep();

    protected abstract int getShotSpeed();

    protected abstract int getScoreValue();

    public final void update() {
        super.update();
        think();
        blocked = !tryMove();
    }

    //turn at random when blocked or now and then, and fire now and then
    protected void think() {
        if (blocked || BattleTankMIDlet.randomInt(50) == 0) {
            setDirection(BattleTankMIDlet.randomInt(4));
        }
        if (BattleTankMIDlet.randomInt(30) == 0) {
            fireShot();
        }
    }

    //fires 8 pixels ahead unless this tank's bullet is still in flight
    protected final void fireShot() {
        if (bullet == null || !bullet.isVisible()) {
            bullet = Bullet.fire(getRefPixelX() + stepX[direction] * 8,
                    getRefPixelY() + stepY[direction] * 8,
                    direction, getShotSpeed(), false, 1);
        }
    }

    public void onShot() {
        explode();
    }

    protected final void explode() {
        Explosion.spawn(getRefPixelX(), getRefPixelY(), 1).owner = this;
        setVisible(false);
        getPlayer().score += getScoreValue();
    }

    public final void onDestroyed() {
        layerManager.remove(this);
        spawnNext(slot);
    }
}
