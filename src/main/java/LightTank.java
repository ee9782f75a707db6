/**
 * An enemy tank that moves 2 pixels per step, fires shots at speed 1, scores 100 and draws frames
 * 4 to 7.
 */
final class LightTank extends EnemyTank {

    private static final int[][] frameTable = {{4}, {5}, {6}, {7}};

    protected final int[][] getFrameSequences() {
        return frameTable;
    }

    protected final int getMoveStep() {
        return 2;
    }

    protected final int getShotSpeed() {
        return 1;
    }

    protected final int getScoreValue() {
        return 100;
    }
}
