/*
 * Moves a PlayerCanvas's playback position on by one each run, scheduled every 1000 ms.
 * Construction sets the canvas length to the track duration. Once position passes length, it
 * cancels the canvas's current playbackTimer instead of repainting the bar.
 */
package unnamed;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask
{
    public final PlayerCanvas canvas;

    public final void run()
    {
        PlayerCanvas.setPosition(canvas, PlayerCanvas.getPosition(canvas) + 1);
        if (PlayerCanvas.getPosition(canvas) > PlayerCanvas.getLength(canvas))
        {
            canvas.playbackTimer.cancel();
            return;
        }
        canvas.repaint(PlayerCanvas.getBarX(canvas), PlayerCanvas.getBarY(canvas), PlayerCanvas.getBarWidth(canvas), PlayerCanvas.getBarHeight(canvas));
    }

    public ProgressTask(PlayerCanvas canvas, int length)
    {
        this.canvas = canvas;
        PlayerCanvas.setLength(canvas, length);
    }
}
