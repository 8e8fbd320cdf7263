/*
 * Runs a full-screen media player: it keeps a playlist Vector of MediaEntry objects, plays the
 * entry at currentIndex through a javax.microedition.media Player, and draws the skin, tags,
 * volume bars, status icons and a progress bar. Playback goes through playTrack, which normalizes
 * the index and, by entry type, calls playFromOffset, startPlayer or startPlayerQuietly. Each
 * start schedules a ProgressTask on playbackTimer that moves position on once a second, and a
 * playback failure ends in removeCurrentAndAdvance. Keys, list commands and the END_OF_MEDIA event
 * call stopPlayback before picking the next index, and in shuffle mode the history stack of
 * started indices lets "previous" step back. loadPlaylist and appendTracks parse entries on a
 * background thread, while hideNotify and showNotify stop playback when the canvas is hidden and
 * restart it at the saved position a second after it returns.
 */
package unnamed;

import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import mps.MmpsPlayer;

public final class PlayerCanvas extends Canvas implements CommandListener, PlayerListener
{
    /**
     * Track length in seconds. Each ProgressTask constructor and the seek tasks set it from
     * MediaEntry.duration, and paint divides by it for the bar fill only when it is non-zero.
     */
    private int length = 0;
    /**
     * Playback position in seconds. ProgressTask adds one per 1000 ms tick and the seek tasks step
     * it by one per 25 ms. paint shows it as minutes and seconds, and keyReleased and hideNotify
     * hand it back as a restart offset.
     */
    private int position = 0;
    /**
     * The last created Player. stopPlayback closes it but keeps the reference, so the key handlers
     * test for Player.CLOSED as well as for null before using it.
     */
    private Player player;
    private int barX;
    private int barY;
    private int barHeight;
    private int barWidth;
    private Command playCommand;
    private Command deleteCommand;
    private Command backCommand;
    private Command saveCommand;
    private MmpsPlayer app;
    public Vector playlist;
    /**
     * Static index into playlist of the entry being played. playTrack folds -1 to the last entry
     * and any index past the end to 0, so callers pass currentIndex + 1 or currentIndex - 1
     * without checking.
     */
    public static int currentIndex = 0;
    /**
     * Timer that runs the current ProgressTask or seek task. It is replaced with a new Timer
     * whenever playback starts, resumes or a seek begins, because a cancelled java.util.Timer
     * cannot take new tasks.
     */
    public Timer playbackTimer;
    public Timer hideTimer;
    public TimerTask hideTask;
    /**
     * Set by hideNotify when it stopped playback because the canvas was hidden. showNotify resumes
     * only while it is true, and playTrack clears it.
     */
    public boolean paused = false;
    /**
     * Records a key that moved to another screen of this program: -4 for the menu or KEY_NUM0 for
     * the playlist. While it is non-zero and keys are unlocked and not paused, hideNotify leaves
     * playback running, then clears it.
     */
    public int lastKey = 0;
    private MediaEntry currentTrack;
    private VolumeControl volumeControl;
    /**
     * Volume level from 0 to 100. The keys change it in steps of 25 and clamp it, so from the
     * start value of 50 it takes only 0, 25, 50, 75 or 100. It is static so every new Player gets
     * the same level in the start methods.
     */
    public static byte volume = 50;
    private Font font;
    private List playlistView;
    private OptionsForm optionsForm;
    private int playlistSize;
    /**
     * While true, keyPressed passes on only key codes -39, -20, -21, -13 and -14, which reach the
     * next-track and volume cases. KEY_POUND held in keyRepeated toggles it.
     */
    private boolean keyLocked = false;
    public static boolean shuffle = false;
    /**
     * Mute flag kept apart from the VolumeControl, so a newly created Player starts muted or
     * unmuted as before. Any volume key clears it.
     */
    public static boolean muted = false;
    public static Image skinImage;
    public static Image lockImage;
    public static Image muteImage;
    public static Image mp3Icon;
    public static Image pltIcon;
    public static Image wavIcon;
    public static Image aacIcon;
    public static Image folderImage;
    public static Image markedIcon;
    public static Image playImage;
    public static Image seekForwardIcon;
    public static Image seekBackIcon;
    public static Image pauseImage;
    public static Image diskImage;
    public static String skinFileName = null;
    public static byte startMode = 2;
    public static String prefixPath = "";
    public List menuList;
    public TextBox nameBox;
    public String playlistName;
    public static String savePath;
    /**
     * Stack of Integer playlist indices. Each start method pushes one while shuffle is on, so the
     * playing track is on top. The previous-track key pops the top and then pops the index below
     * it to replay.
     */
    public Stack history;
    /**
     * Guards the KEY_POUND lock toggle. keyRepeated toggles once and clears it, and only
     * keyReleased of the same key sets it again, so one long hold of # toggles the lock just once.
     */
    private boolean keyReady = true;
    /**
     * True while a seek task started by holding 1 or 3 is running. It stops keyRepeated from
     * starting a second task and tells keyReleased to restart playback at the position reached.
     */
    private boolean holding = false;
    /**
     * Menu labels are matched by text in commandAction, because loadPlaylist inserts the add, save
     * and show items at positions 2 to 4 and so shifts the positions of the others.
     */
    private String newPlaylistLabel = "Новый плейлист...";
    private String addToPlaylistLabel = "Добавить в плейлист...";
    private String loadPlaylistLabel = "Загрузить плейлист...";
    private String savePlaylistLabel = "Сохранить плейлист...";
    private String showPlaylistLabel = "Показать плейлист...";
    private String optionsLabel = "Настройки...";
    private String aboutLabel = "О программе...";
    private String exitLabel = "Выход";
    /**
     * Body of the About alert. The alert's title is the MIDlet-Version application property.
     */
    private String aboutText = "Медиаплеер для телефонов Siemens. Поддержка файлов MP3, AAC и WAV "
                    + "(MP3 и AAC - только для CX75, M75, S75 и SL75), плейлистов в собственном "
                    + "формате программы (PLT), а также скинов (картинок PNG c разрешением, равным разрешению экрана вашего телефона, "
                    + "находящихся в папке 0:/Pictures). Все значения цветов в настройках вводятся в стандарте RGB.\r\n" + "Copyright (C) Ivan Petrov, Ростов-на-Дону, 2006\r\n"
                    + "Домашняя страница: http://player-home.example\r\n" + "Перевод на русский язык: Pavel Orlov, 2006.\r\n"
                    + "Всё для Siemens x65/x75 на сайте http://phone-fans.example";
    /**
     * Time display mode, cycled by KEY_NUM9: 0 shows the remaining time with a minus sign, 1 the
     * elapsed time, and 2 the elapsed and total time.
     */
    public static byte timeMode = 0;
    public Displayable current;
    /**
     * Picks the forward or back icon that paint draws while the player is closed during a seek.
     * Only the forward seek sets it true, and keyReleased clears it.
     */
    private boolean seekingForward = false;
    /**
     * True when either of the two system properties is present. It turns on the battery and signal
     * drawing in paint and its 10-second repaint timer.
     */
    private boolean hasPhoneStatus = false;
    /**
     * RGB colours as three-element arrays read at index 0 to 2 by paint, so they must be assigned
     * before the first paint.
     */
    public static int[] textColor = null, accentColor = null, progressColor = null, barColor = null;

    /**
     * Loads the bundled icons once for all instances. Every load sits in one try, so an
     * IOException leaves that image and the ones after it null, and the exception is only printed.
     */
    static
    {
        try
        {
            folderImage = Image.createImage("/mps/folder.png");
            mp3Icon = Image.createImage("/mps/mp3.png");
            pltIcon = Image.createImage("/mps/plt.png");
            wavIcon = Image.createImage("/mps/wav.png");
            aacIcon = Image.createImage("/mps/aac.png");
            markedIcon = Image.createImage("/mps/marked.png");
            diskImage = Image.createImage("/mps/disk.png");
            lockImage = Image.createImage("/mps/lock.png");
            muteImage = Image.createImage("/mps/mute.png");
            pauseImage = Image.createImage("/mps/pause.png");
            playImage = Image.createImage("/mps/play.png");
            seekForwardIcon = Image.createImage("/mps/forward.png");
            seekBackIcon = Image.createImage("/mps/back.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks the skin, builds the main menu with the new, load, options, about and exit items, and
     * starts the clock repaint timer. It also starts the status timer when the phone status
     * properties exist.
     */
    public PlayerCanvas(MmpsPlayer app)
    {
        if (skinFileName != null)
        {
            try
            {
                InputStream skin = Connector.openInputStream("file:///0:/Pictures/" + skinFileName);
                skinImage = Image.createImage(skin);
                skin.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This tests the name rather than the image, so the bundled skin is loaded only when no
        // skin file name is configured.
        if (skinFileName == null)
        {
            try
            {
                skinImage = Image.createImage("/mps/skin.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        hasPhoneStatus = System.getProperty("MPJC_CAP") != null || System.getProperty("MPJCRXLS") != null;
        current = this;
        this.app = app;
        playlist = new Vector();
        history = new Stack();
        createCommands();
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuList = new List("", List.IMPLICIT, new String[] {newPlaylistLabel, loadPlaylistLabel, optionsLabel, aboutLabel, exitLabel}, null);
        menuList.addCommand(backCommand);
        menuList.setSelectCommand(List.SELECT_COMMAND);
        menuList.setCommandListener(this);

        // The first delay is the time left to the next whole minute. For example, 12345 ms into a
        // minute it is 47655 ms, so the repaint of the clock area around (10,10) lands just after
        // each minute changes.
        new Timer().scheduleAtFixedRate(new TimerTask()
        {
            public final void run()
            {
                PlayerCanvas.this.repaint(5, 5, 40, 20);
            }
        }, 60000 - System.currentTimeMillis() % 60000, 60000); // Привязка обновления часов к системному времени

        if (hasPhoneStatus)
        {
            new Timer().scheduleAtFixedRate(new TimerTask()
            {
                public final void run()
                {
                    // Repaints the strip holding the signal and battery indicators, which paint
                    // draws between x = width - 88 and width - 43 around y = 28.
                    PlayerCanvas.this.repaint(PlayerCanvas.this.getWidth() - 90, 27, 50, 8);
                }
            }, 0, 10000);
        }
        Light.setLightOff();
    }

    private void createCommands()
    {
        playCommand = new Command("", Command.ITEM, 2);
        deleteCommand = new Command("", Command.ITEM, 1);
        backCommand = new Command("", Command.BACK, 1);
        saveCommand = new Command("Сохран.", Command.ITEM, 2);
    }

    /**
     * Handles single key presses. The menu key works even with no player, every other key needs a
     * player that is not closed, and track changes close the current player before playTrack opens
     * the next.
     */
    public final void keyPressed(int keyCode)
    {
        Light.setLightOff(); // Выключение подсветки при нажатии кнопок
        // Key -4 opens the menu unless keys are locked. lastKey is set first, so the hideNotify
        // caused by the screen change keeps playback running.
        if (keyCode == -4 && !keyLocked)
        {
            lastKey = keyCode;
            // Переход в меню при нажатии софт-клавиши
            Display.getDisplay(app).setCurrent(menuList);
            return;
        }
        if (player == null || player.getState() == Player.CLOSED)
        {
            return; // Игнорируем кнопки, пока плеер не создан или закрыт
        }
        // При блокировке работают только переход к следующему треку и громкость
        if (keyLocked && keyCode != -39 && keyCode != -20 && keyCode != -21 && keyCode != -13 && keyCode != -14)
        {
            return;
        }
        switch (keyCode)
        {
            // Next track. In shuffle mode randomIndex picks an unplayed entry; otherwise the index
            // becomes currentIndex + 1, which playTrack wraps. For example, index 4 of 5 entries
            // becomes 5 and then 0.
            case -62:
            case -39:
            case Canvas.KEY_NUM6: // Переход к следующей композиции плейлиста
                stopPlayback();
                repaint();
                currentIndex = (playlist.size() == 0) ? (0) : ((shuffle) ? (randomIndex()) : currentIndex + 1);
                playTrack(currentIndex, 0);
                return;
            case -61:
            case Canvas.KEY_NUM4: // Переход к предыдущей композиции плейлиста
            {
                stopPlayback();
                repaint();
                int index;
                // Previous track. Without shuffle, currentIndex - 1 can reach -1, which playTrack
                // turns into the last entry.
                if (playlist.size() == 0)
                {
                    index = 0;
                }
                else if (shuffle)
                {
                    if (history.size() > 0)
                    {
                        // The top of history is the playing track, pushed when it started. It is
                        // dropped so the next pop gives the track before it, and playing that
                        // track pushes it again. When only one index was stored, a random track is
                        // chosen instead.
                        history.pop();
                        index = (history.size() > 0) ? ((Integer) history.pop()).intValue() : randomIndex();
                    }
                    else
                    {
                        index = randomIndex();
                    }
                }
                else
                {
                    index = currentIndex - 1;
                }
                currentIndex = index;
                playTrack(currentIndex, 0);
                return;
            }
            // Volume down lowers the level by 25 and clamps at 0, so 25 becomes 0 and 0 stays 0.
            // It also unmutes, so the mute icon stays only while the volume is 0.
            case -60:
            case -21:
            case -14:
            case Canvas.KEY_NUM8: // Уменьшение уровня громкости
                muted = false;
                volumeControl.setMute(muted);
                volume -= 25;
                if (volume < 0)
                {
                    volume = 0;
                }
                volumeControl.setLevel(volume);
                // Repaints the top-right corner, where paint draws the volume bars and the mute
                // icon.
                repaint(getWidth() - 50, 0, 50, 30);
                return;
            case -59:
            case -20:
            case -13:
            case Canvas.KEY_NUM2: // Увеличение уровня громкости
                muted = false;
                volumeControl.setMute(false);
                volume += 25;
                if (volume > 100)
                {
                    volume = 100;
                }
                volumeControl.setLevel(volume);
                repaint(getWidth() - 50, 0, 50, 30);
                return;
            // KEY_NUM5 toggles pause. stop() leaves the player PREFETCHED, which paint shows with
            // the pause icon, and a second press starts it again from there.
            case -26:
            case Canvas.KEY_NUM5:
                int state = player.getState();
                if (state == Player.STARTED)
                {
                    try
                    {
                        player.stop();
                        // Cancelling the timer freezes position and the progress bar while paused.
                        playbackTimer.cancel();
                        repaint(barX, barY, barWidth, barHeight);
                    }
                    catch (MediaException e)
                    {
                        removeCurrentAndAdvance(); // Если ошибка, удаляем
                        // трек из плейлиста и переходим к следующему
                    }
                    return;
                }
                else if (state == Player.PREFETCHED)
                {
                    try
                    {
                        // A cancelled Timer cannot be reused, so resuming makes a new one. Its
                        // ProgressTask runs with no initial delay and resets length to the track
                        // duration.
                        playbackTimer = new Timer(); // Возобновление
                        // воспроизведения из паузы
                        player.start();
                        repaint(barX, barY, barWidth, barHeight);
                        playbackTimer.scheduleAtFixedRate(new ProgressTask(this, currentTrack.duration), 0, 1000);
                        return;
                    }
                    catch (MediaException e)
                    {
                        removeCurrentAndAdvance();
                    }
                }
                break;
            case Canvas.KEY_STAR: // Отключение или включение звука
                // Toggles from the control's own mute state rather than from the muted field.
                muted = !volumeControl.isMuted();
                volumeControl.setMute(muted);
                repaint(getWidth() - 50, 0, 50, 30);
                return;
            case Canvas.KEY_NUM0: // Переход к списку плейлиста
                lastKey = keyCode;
                showPlaylist();
                return;
            case Canvas.KEY_NUM1:
                return;
            case Canvas.KEY_NUM3:
                return;
            case Canvas.KEY_NUM7: // Включение или выключение режима
                // случайного воспроизведения
                if (shuffle)
                {
                    // Turning shuffle off drops the history. Turning it on seeds the history with
                    // the playing index, so the previous-track key can come back to it.
                    history.removeAllElements();
                }
                else
                {
                    history.push(new Integer(currentIndex));
                }
                shuffle = !shuffle;
                repaint();
                return;
            case Canvas.KEY_NUM9: // Режим отображения времени воспроизведения
                // Cycles 0, 1, 2 and back to 0.
                timeMode++;
                if (timeMode > 2)
                {
                    timeMode = 0;
                }
                repaint(barX, barY, barWidth, barHeight);
                return;
            default:
                break;
        }
    }

    /**
     * Handles held keys. # toggles the key lock, and 1 or 3 start a seek that moves only position
     * while the player is closed, until keyReleased restarts playback at the position reached.
     */
    public final void keyRepeated(int keyCode)
    {
        if (player == null || player.getState() == Player.CLOSED)
        {
            return; // Игнорируем кнопки, пока плеер не создан или закрыт
        }
        TimerTask task = null;
        switch (keyCode)
        {
            case Canvas.KEY_POUND: // Блокировка клавиатуры при удержании #
                if (!keyReady)
                {
                    return;
                }
                // Locking repaints the lower-right corner where the unlock triangle is drawn; the
                // full repaint that follows also draws the lock icon.
                if (keyLocked)
                {
                    keyLocked = false;
                }
                else
                {
                    keyLocked = true;
                    repaint(getWidth() - 46, getHeight() - 45, 46, 45);
                }
                repaint();
                keyReady = false;
                return;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3: // Перемотка вперёд или назад
                // Seeking works only for type 1 entries, the type played through playFromOffset.
                // It is also refused while keys are locked or a seek is already running.
                if (holding || keyLocked || currentTrack.type != 1)
                {
                    break;
                }
                // The player is closed and the progress timer replaced, so the task on the new
                // Timer moves position by one every 25 ms. That is 40 seconds of track per real
                // second.
                stopPlayback();
                playbackTimer.cancel();
                playbackTimer = new Timer();
                task = null;
                if (keyCode == Canvas.KEY_NUM3)
                {
                    task = new TimerTask()
                    {
                        public final void run()
                        {
                            position++;
                            if (position > length)
                            {
                                if (playlist.size() == 0)
                                {
                                    playTrack(0, 0);
                                }
                                // Past the end, the seek carries on into the next entry at 0
                                // seconds. In shuffle mode the next entry is random; otherwise it
                                // is currentIndex + 1, wrapped to 0.
                                currentIndex = ((shuffle) ? (currentIndex = randomIndex()) : (++currentIndex >= playlist.size()) ? currentIndex = 0
                                                : currentIndex);
                                currentTrack = (MediaEntry) playlist.elementAt(currentIndex);
                                length = currentTrack.duration;
                                position = 0;
                                repaint();
                                // An entry of another type cannot be seeked, so the task stops and
                                // that entry starts from the beginning. keyReleased then sees a
                                // track that is not type 1 and only clears holding.
                                if (currentTrack.type != 1)
                                {
                                    playbackTimer.cancel();
                                    playTrack(currentIndex, 0);
                                    return;
                                }
                            }
                            else
                            {
                                repaint(barX, barY, barWidth, barHeight);
                            }
                        }
                    };
                    seekingForward = true;
                }
                else
                {
                    task = new TimerTask()
                    {
                        public final void run()
                        {
                            // The backward seek mirrors the forward one. Below 0 it moves to the
                            // previous entry, taken from history in shuffle mode, and starts at
                            // that entry's end.
                            position--;
                            if (position < 0)
                            {
                                if (playlist.size() == 0)
                                {
                                    playTrack(0, 0);
                                }
                                if (shuffle)
                                {
                                    if (history.size() > 0)
                                    {
                                        history.pop();
                                        currentIndex = (history.size() > 0) ? ((Integer) history.pop()).intValue() : randomIndex();
                                    }
                                    else
                                    {
                                        currentIndex = randomIndex();
                                    }
                                }
                                else if (--currentIndex < 0)
                                {
                                    // Without shuffle the index wraps from 0 to the last entry.
                                    currentIndex = playlist.size() - 1;
                                }
                                currentTrack = (MediaEntry) playlist.elementAt(currentIndex);
                                length = currentTrack.duration;
                                position = currentTrack.duration;
                                repaint();
                                if (currentTrack.type != 1)
                                {
                                    playbackTimer.cancel();
                                    playTrack(currentIndex, 0);
                                    return;
                                }
                            }
                            else
                            {
                                repaint(barX, barY, barWidth, barHeight);
                            }
                        }
                    };
                }
                // The task runs with no initial delay. Each tick that stays inside the track
                // repaints only the progress bar.
                playbackTimer.scheduleAtFixedRate(task, 0, 25);
                holding = true;
                return;
        }
    }

    /**
     * Ends a # hold so the next hold can toggle the lock again. It also ends a seek by restarting
     * the track at the position reached.
     */
    public final void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_POUND:
                if (!keyReady)
                {
                    keyReady = true;
                }
                return;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                if (holding)
                {
                    if (currentTrack.type != 1)
                    {
                        holding = false;
                        break;
                    }
                    // playTrack sends a type 1 entry with this position to playFromOffset. For
                    // example, releasing at 95 asks for offset 95, and playFromOffset starts
                    // counting at 94 seconds.
                    playbackTimer.cancel();
                    holding = false;
                    seekingForward = false;
                    playTrack(currentIndex, position);
                }
                break;
        }
    }

    /**
     * Redraws the whole screen on each call: the skin and clock, the track text and indicators
     * when a track is selected, then the progress bar, the time text and the player state icon.
     * The bar geometry is recomputed here, so the ProgressTask repaints use the values from the
     * last paint.
     */
    public final void paint(Graphics g) // Рисование всех компонентов экрана
    {
        barX = 10;
        barHeight = 15;
        // The bar sits 46 pixels above the bottom with 10-pixel side margins. For example, on a
        // 132×176 screen barY is 130 and barWidth is 112.
        barY = getHeight() - (barHeight * 3 + 1);
        barWidth = getWidth() - 2 * barX;

        g.drawImage(skinImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Рисование скина

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xAF, 0x03, 0x14);
        g.drawChars(new char[]
        {}, 0, 0, getWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString(new String(new char[]
        {}), getWidth() / 2, 15, Graphics.TOP | Graphics.HCENTER);

        g.setFont(font);
        g.setColor(accentColor[0], accentColor[1], accentColor[2]);
        // Date.toString uses the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 15 are
        // the hours and minutes.
        g.drawString(new Date(System.currentTimeMillis()).toString().substring(11, 16), 10, 10, Graphics.TOP | Graphics.LEFT); // Текущее время

        if (currentTrack != null)
        {
            g.setFont(font);
            g.setColor(textColor[0], textColor[1], textColor[2]);

            String text = null;

            // A track whose three tags are all null or empty counts as untagged, and its file name
            // without the last four characters is shown instead. For example, "song.mp3" shows as
            // "song".
            if ((currentTrack.artist == null || currentTrack.artist.equals("")) && (currentTrack.title == null || currentTrack.title.equals("")) && (currentTrack.album == null || currentTrack.album.equals("")))
            {
                // Если теги не указаны, выводится имя файла песни
                text = fixCharset(currentTrack.fileName.substring(0, currentTrack.fileName.length() - 4));
                // A line wider than the screen is drawn from x = 0 so its start stays visible;
                // narrower lines are centred.
                if (g.getFont().stringWidth(text) > getWidth())
                {
                    g.drawString(text, 0, 40, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawString(text, getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else
            {
                text = (currentTrack.artist != null) ? fixCharset(currentTrack.artist) : "";
                if (g.getFont().stringWidth(text) > getWidth())
                {
                    g.drawString(text, 0, 40, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawString(text, getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
                }

                text = (currentTrack.title != null) ? fixCharset(currentTrack.title) : "";
                if (g.getFont().stringWidth(text) > getWidth())
                {
                    g.drawString(text, 0, 60, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawString(text, getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
                }

                text = (currentTrack.album != null) ? fixCharset(currentTrack.album) : "";
                if (g.getFont().stringWidth(text) > getWidth())
                {
                    g.drawString(text, 0, 80, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawString(text, getWidth() / 2, 80, Graphics.TOP | Graphics.HCENTER);
                }
            }
            /* Данные ID3 и название файла */

            if (currentTrack.info != null)
            {
                g.setFont(font);
                g.setColor(accentColor[0], accentColor[1], accentColor[2]);
                g.drawString(currentTrack.info, getWidth() / 2, 150, Graphics.TOP | Graphics.HCENTER);
            }

            // The bitrate is drawn as stored at the left above the bar, and the sample rate in
            // thousands at the right, so 44100 shows as 44.
            if (currentTrack.bitrate != 0 && currentTrack.sampleRate != 0)
            {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(accentColor[0], accentColor[1], accentColor[2]);
                g.drawString(currentTrack.bitrate + "", barX, barY - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(currentTrack.sampleRate / 1000 + "", barX + barWidth, barY - 15, Graphics.TOP | Graphics.RIGHT);
            }
            // Битрейт и частота дискретизации

            if (volume > 0)
            {
                g.setColor(accentColor[0], accentColor[1], accentColor[2]);
                // One bar is drawn per 25 volume steps, so volume 75 draws three. Bar i is 10 + 7i
                // pixels wide, right-aligned at width - 5, and 7 pixels higher than the bar before
                // it.
                for (int i = 0; i < volume / 25; i++)
                {
                    g.fillRect(getWidth() - 36 + (3 - i) * 7, 30 - 5 * (i + 1) - i * 2, 10 + 7 * i, 5);
                }
            }
            /*
             * Рисование уровней громкости, аналогичное уровням сигнала
             */
            if (muted || volume == 0)
            {
                g.drawImage(muteImage, getWidth() - 45, 10, Graphics.TOP | Graphics.LEFT);
            }
            // Значок выключенного звука

            if (PlayerCanvas.shuffle)
            {
                g.setFont(font);
                g.setColor(0, 170, 0);
                g.drawString("", barX, 150, Graphics.TOP | Graphics.LEFT);
            }
            // Индикатор режима случайного воспроизведения

            if (keyLocked)
            {
                g.drawImage(lockImage, barX + barWidth, 150, Graphics.TOP | Graphics.RIGHT);
            }

            if (!playlist.isEmpty())
            {
                // The shown number is the index of currentTrack found by indexOf, plus one. For
                // example, the third of 12 entries shows "3/12".
                int curTrackNum = playlist.indexOf(currentTrack);
                int totalTrackNum = playlist.size();
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(textColor[0], textColor[1], textColor[2]);
                g.drawString((curTrackNum + 1) + "/" + totalTrackNum, getWidth() / 2, 100, Graphics.TOP | Graphics.HCENTER);
            }
            /*
             * Порядковый номер воспроизводимой композиции в текущем плейлисте
             * и общее их количество.
             */

            if (hasPhoneStatus)
            {
                int cap, rxlFirst;
                // The arithmetic treats the battery value as a percentage and fills a 14-pixel box
                // from its right end. For example, 50 leaves an empty part of sh = 14 - 7 = 7 and
                // a 7-pixel fill. A value of 0 or less draws nothing.
                cap = MmpsPlayer.getBatteryLevel();
                if (cap > 0)
                {
                    g.setColor(0, 0, 0);
                    g.drawRect(getWidth() - 58, 28, 15, 6);
                    g.fillRect(getWidth() - 59, 30, 1, 3);
                    g.setColor(progressColor[0], progressColor[1], progressColor[2]);
                    int sh = 14 - 14 * cap / 100;
                    g.fillRect(getWidth() - 57 + sh, 29, 14 - sh, 5);
                }
                rxlFirst = MmpsPlayer.getSignalLevel();
                if (rxlFirst > 0)
                {
                    g.setColor(0, 0, 0);
                    g.drawLine(getWidth() - 88, 28, getWidth() - 75, 28);
                    g.drawLine(getWidth() - 75, 28, getWidth() - 72, 31);
                    g.drawLine(getWidth() - 75, 34, getWidth() - 72, 31);
                    g.drawLine(getWidth() - 88, 34, getWidth() - 75, 34);
                    g.drawLine(getWidth() - 88, 28, getWidth() - 88, 34);

                    g.setColor(progressColor[0], progressColor[1], progressColor[2]);
                    if (rxlFirst > 0)
                    {
                        int width = 0;
                        if (rxlFirst > 25)
                        {
                            // The fill is counted in 4-pixel steps. Levels up to 25 give 0 steps;
                            // above that, (level - 25) / 25 plus one more when a remainder is left
                            // below 100. For example, 60 gives 1 + 1 = 2 steps (8 pixels), and 100
                            // gives 3.
                            width = (rxlFirst - 25) / 25 + ((rxlFirst < 100) ? (rxlFirst % 25 > 0 ? 1 : 0) : 0);
                        }
                        // The triangle tip follows the end of the fill, so even a width of 0 shows
                        // a pointer.
                        g.fillRect(getWidth() - 87, 29, 4 * width, 5);
                        g.fillTriangle(getWidth() - 87 + 4 * width, 29, getWidth() - 87 + 4 * width, 33, getWidth() - 87 + 4 * width + 2, 31);
                    }
                }
            }
            /*
             * Индикаторы состояния телефона
             */
        }
        else
        // Если трек не выбран, на главном экране появляется просьба создать
        // или загрузить плейлист.
        {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xAF, 0x03, 0x14);
            g.drawString("Создайте или", getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
            g.drawString("загрузите плейлист!", getWidth() / 2, 70, Graphics.TOP | Graphics.HCENTER);
        }
        if (!keyLocked)
        {
            g.setColor(0x00, 0x00, 0x00);
            g.fillTriangle(getWidth() - 16, getHeight() - 10, getWidth() - 6, getHeight() - 10, getWidth() - 11, getHeight() - 5);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(barColor[0], barColor[1], barColor[2]);
        g.fillRect(barX, barY, barWidth, barHeight);

        g.setColor(0x00, 0x00, 0x00);
        g.drawLine(barX, barY, barX, barY + barHeight);
        g.drawLine(barX, barY, barX + barWidth, barY);
        g.setColor(0xFF, 0xFF, 0xFF);

        g.drawLine(barX, barY + barHeight, barX + barWidth, barY + barHeight);
        g.drawLine(barX + barWidth, barY, barX + barWidth, barY + barHeight);
        // Рисование прогресс-бара

        if (length != 0)
        {
            g.setColor(progressColor[0], progressColor[1], progressColor[2]);
            // The fill grows with position over length. For example, barWidth 112, position 60 and
            // length 240 give 111 × 60 / 240 = 27 pixels.
            g.fillRect(barX + 1, barY + 1, (barWidth - 1) * position / length, barHeight - 1);
            /*
             * Код рисования полосы, заполняющейся по мере воспроизведения трека.
             */
        }

        g.setColor(0x00, 0x00, 0x00);
        int sec;

        switch (timeMode)
        {
            case 0:
                // Mode 0 shows the remaining time: length 200 and position 75 leave 125 seconds,
                // drawn as "-2:05". Seconds below 0 are drawn as 0.
                sec = (length - position) % 60;
                if (sec < 0)
                {
                    sec = 0;
                }
                g.drawString("-" + (length - position) / 60 + ":" + (sec > 9 ? "" : "0") + sec, barX + barWidth / 2, barY + 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                sec = position % 60;
                if (sec < 0)
                {
                    sec = 0;
                }
                g.drawString(position / 60 + ":" + (sec > 9 ? "" : "0") + sec, barX + barWidth / 2, barY + 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                // Mode 2 shows elapsed and total time, so position 75 of length 200 reads
                // "1:15/3:20".
                int secRemain = position % 60, secTotal = length % 60;
                if (secRemain < 0)
                {
                    secRemain = 0;
                }
                g.drawString(position / 60 + ":" + (secRemain > 9 ? "" : "0") + secRemain + "/" + length / 60 + ":" + (secTotal > 9 ? "" : "0") + secTotal, barX + barWidth / 2, barY + 3, Graphics.TOP
                                | Graphics.HCENTER);
                break;
        }

        if (currentTrack != null && player != null)
        {
            // STARTED shows the play icon and PREFETCHED (after a pause) the pause icon. Any other
            // state, such as the closed player during a seek, shows a seek icon.
            if (player.getState() == Player.STARTED)
            {
                g.drawImage(playImage, barX + barWidth - 13, barY + 2, Graphics.TOP | Graphics.LEFT);
            }
            else if (player.getState() == Player.PREFETCHED)
            {
                g.drawImage(pauseImage, barX + barWidth - 13, barY + 2, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                if (seekingForward)
                {
                    g.drawImage(seekForwardIcon, barX + barWidth - 16, barY + 2, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(seekBackIcon, barX + barWidth - 16, barY + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Dispatches menu choices by label text, plays the chosen playlist row, deletes rows, saves
     * under the entered name, and returns to the canvas on back.
     */
    public final void commandAction(Command cmd, Displayable screen)
    {
        if (cmd == List.SELECT_COMMAND && screen.equals(menuList))
        {
            int selectedIndex = menuList.getSelectedIndex();
            if (menuList.getString(selectedIndex).equals(newPlaylistLabel))
            {
                new FileBrowser(app, 0);
            }
            else if (menuList.getString(selectedIndex).equals(addToPlaylistLabel))
            {
                new FileBrowser(app, 1);
            }
            else if (menuList.getString(selectedIndex).equals(showPlaylistLabel))
            {
                showPlaylist();
            }
            else if (menuList.getString(selectedIndex).equals(savePlaylistLabel))
            {
                showNameEntry();
            }
            else if (menuList.getString(selectedIndex).equals(exitLabel))
            {
                app.exitApp();
            }
            else if (menuList.getString(selectedIndex).equals(loadPlaylistLabel))
            {
                new FileBrowser(app, 2);
            }
            else if (menuList.getString(selectedIndex).equals(aboutLabel))
            {
                Alert about = new Alert("" + app.getAppProperty("MIDlet-Version"), aboutText, null, null);
                Display display = Display.getDisplay(app);
                display.setCurrent(about, display.getCurrent());
            }
            else if (menuList.getString(selectedIndex).equals(optionsLabel))
            {
                optionsForm = new OptionsForm(app);
                optionsForm.show();
            }
        }
        else if (cmd == List.SELECT_COMMAND && screen.equals(playlistView))
        {
            stopPlayback();
            repaint();
            Display.getDisplay(app).setCurrent(this);
            playTrack(playlistView.getSelectedIndex(), 0);
        }
        else if (cmd == deleteCommand)
        {
            int selectedIndex = playlistView.getSelectedIndex();
            // removeElement removes the first occurrence of the selected element, and the view row
            // at the same index is deleted to keep both lists aligned. History is cleared because
            // its stored indices no longer match.
            playlist.removeElement(playlist.elementAt(selectedIndex));
            playlistView.delete(selectedIndex);
            history.removeAllElements();
            if (playlist.size() == 0)
            {
                // With the playlist empty, the three items at index 2 (add, save and show,
                // inserted by loadPlaylist) are removed; each delete shifts the rest up, so index
                // 2 is used three times. The view is dropped so showPlaylist builds a new one.
                menuList.delete(2);
                menuList.delete(2);
                menuList.delete(2);
                Display.getDisplay(app).setCurrent(this);
                playlistView = null;
            }
        }
        else if (cmd == playCommand)
        {
            stopPlayback();
            repaint();
            Display.getDisplay(app).setCurrent(this);
            playTrack(playlistView.getSelectedIndex(), 0);
        }
        else if (cmd == saveCommand)
        {
            // A blank or spaces-only name is ignored and the text box stays shown. Any other name
            // hands over to FileBrowser mode 3.
            playlistName = nameBox.getString();
            if (!playlistName.trim().equals(""))
            {
                new FileBrowser(app, 3);
            }
        }
        else if (cmd == backCommand)
        {
            // current holds the screen this class last set: the canvas here, or the name box in
            // showNameEntry.
            current = this;
            Display.getDisplay(app).setCurrent(this);
        }
    }

    /**
     * Shows a 20-character text box prefilled with "playlist". Its save and back commands come
     * back to commandAction.
     */
    private void showNameEntry()
    {
        nameBox = new TextBox("Название плейлиста", "playlist", 20, TextField.ANY);
        current = nameBox;
        nameBox.addCommand(saveCommand);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        Display.getDisplay(app).setCurrent(nameBox);
    }

    /**
     * Replaces the playlist with the given entries. Parsing runs on a background thread that
     * appends to playlist and to the view, while this method waits for the first entry and then
     * starts playing it.
     */
    public final void loadPlaylist(final Vector tracks)
    {
        // Пункты уже в меню, если предыдущий плейлист оказался пустым
        if (!menuList.getString(2).equals(addToPlaylistLabel))
        {
            // Index 2 holds the add label only after an earlier load, so these three items are
            // inserted once and stay until a delete empties the playlist.
            menuList.insert(2, addToPlaylistLabel, null);
            menuList.insert(3, savePlaylistLabel, null);
            menuList.insert(4, showPlaylistLabel, null);
        }
        // Clearing playlist and history before the thread starts means any entry at index 0 below
        // comes from the new list.
        playlist.removeAllElements();
        history.removeAllElements();
        if (playlistView != null)
        {
            // ^ Если список треков уже создан, удаляем все
            // элементы из окна списка плейлиста
            playlistView.deleteAll();
        }
        // The anonymous thread takes the enumeration when it is constructed, before start, so it
        // walks the Vector that was passed in.
        Thread reader = new Thread()
        {
            public Enumeration items = null;
            {
                items = tracks.elements();
            }
            public final void run()
            {
                int c = 0;
                while (items.hasMoreElements())
                {
                    MediaEntry track = (MediaEntry) items.nextElement();
                    // Only entries with status 0 are parsed and added. Entries whose parsing
                    // throws, and types other than 1, 2 and 3, are skipped and not added. Types 1,
                    // 2 and 3 get the mp3, wav and aac icons.
                    if (track.status == 0)
                    {
                        Image icon = null;
                        try
                        {
                            switch (track.type)
                            {
                                case 1:
                                    Library.readInfo(track);
                                    icon = mp3Icon;
                                    break;
                                case 2:
                                    WavReader.open(track);
                                    icon = wavIcon;
                                    break;
                                case 3:
                                    AacReader.readInfo(track);
                                    icon = aacIcon;
                                    break;
                                default:
                                    continue;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            continue;
                        }
                        PlayerCanvas.this.playlist.addElement(track);
                        // The track counter area (y 100 to 120, where paint draws "n/m") is
                        // repainted after every fifth added entry, and once more when the thread
                        // ends.
                        if (++c == 5)
                        {
                            PlayerCanvas.this.repaint(0, 100, PlayerCanvas.this.getWidth(), 20);
                            c = 0;
                        }
                        if (PlayerCanvas.this.playlistView != null)
                        {
                            PlayerCanvas.this.playlistView.append(trackTitle(track), icon);
                        }
                    }
                }
                PlayerCanvas.this.repaint(0, 100, PlayerCanvas.this.getWidth(), 20);
            }
        };
        reader.start();
        stopPlayback();
        repaint();
        // Ожидание, пока первый трек не будет разобран или пока не разобраны все
        while (playlist.size() == 0 && reader.isAlive())
        {
            continue;
        }
        // The first loop only waits until an entry exists or parsing has finished. This second
        // loop also waits until the first entry's status is 1.
        while (playlist.size() > 0 && ((MediaEntry) playlist.elementAt(0)).status != 1)
        {
            continue;
        }
        // Starts at index 0. playTrack handles the case where no entry was added.
        currentIndex = 0;
        playTrack(0, 0);
    }

    /**
     * Adds entries to the end of the playlist, using the same background parsing as loadPlaylist.
     * It does not clear the list or wait, so the current track keeps playing.
     */
    public final void appendTracks(final Vector tracks)
    {
        new Thread()
        {
            public Enumeration items = null;
            {
                items = tracks.elements();
            }
            public final void run()
            {
                int c = 0;
                while (items.hasMoreElements())
                {
                    MediaEntry track = (MediaEntry) items.nextElement();
                    if (track.status == 0)
                    {
                        Image icon = null;
                        try
                        {
                            switch (track.type)
                            {
                                case 1:
                                    Library.readInfo(track);
                                    icon = mp3Icon;
                                    break;
                                case 2:
                                    WavReader.open(track);
                                    icon = wavIcon;
                                    break;
                                case 3:
                                    AacReader.readInfo(track);
                                    icon = aacIcon;
                                    break;
                                default:
                                    continue;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            continue;
                        }
                        PlayerCanvas.this.playlist.addElement(track);
                        if (++c == 5)
                        {
                            PlayerCanvas.this.repaint(0, 100, PlayerCanvas.this.getWidth(), 20);
                            c = 0;
                        }
                        if (PlayerCanvas.this.playlistView != null)
                        {
                            PlayerCanvas.this.playlistView.append(trackTitle(track), icon);
                        }
                    }
                }
                PlayerCanvas.this.repaint(0, 100, PlayerCanvas.this.getWidth(), 20);
                // ^ Окончательная перерисовка счётчика треков
            }
        }.start();
        // When a save path is set, the given tracks go to FileBrowser.savePlaylist at once, while
        // the parsing thread is still running.
        if (savePath != null)
        {
            FileBrowser.savePlaylist(savePath, tracks, false); // Сохранение
            // дополненного плейлиста
        }

    }

    /**
     * Central entry to playback, synchronized with stopPlayback. It clears the pause state,
     * normalizes the index, reads track info when status is 0, and starts playback by type. Only
     * type 1 honours offset, through playFromOffset; types 2 and 3 start at 0, and other types
     * start nothing. A failure while reading info removes the entry and tries the next one.
     */
    public final synchronized void playTrack(int index, final int offset)
    {
        paused = false;
        app.paused = false;
        hideTimer = null;
        app.resumePending = false;
        // With an empty playlist the track and the bar are cleared, so paint shows the prompt to
        // create or load a playlist.
        if (playlist.size() == 0)
        {
            currentTrack = null;
            position = 0;
            length = 0;
            repaint();
            return;
        }
        // Wraps -1 to the last entry and any index at or past the size to 0. With 5 entries, 5
        // becomes 0 and -1 becomes 4; other negative values pass through unchanged.
        currentIndex = (index == -1) ? (playlist.size() - 1) : (index >= playlist.size()) ? 0 : index;
        currentTrack = (MediaEntry) playlist.elementAt(currentIndex);

        switch (currentTrack.type)
        {
            case 1:
                try
                {
                    if (currentTrack.status == 0)
                    {
                        Library.readInfo(currentTrack);
                    }
                }
                catch (Exception e)
                {
                    removeCurrentAndAdvance();
                    return;
                }
                repaint();
                playFromOffset(currentTrack, offset);
                break;

            case 2:
                try
                {
                    if (currentTrack.status == 0)
                    {
                        WavReader.open(currentTrack);
                    }
                }
                catch (Exception e)
                {
                    removeCurrentAndAdvance();
                    return;
                }
                repaint();
                startPlayer(currentTrack);
                break;

            case 3:
                try
                {
                    if (currentTrack.status == 0)
                    {
                        AacReader.readInfo(currentTrack); // Получаем информацию о
                        // качестве и продолжительности песни
                    }
                }
                catch (Exception e)
                {
                    removeCurrentAndAdvance();
                    return;
                }
                repaint();
                startPlayerQuietly(currentTrack);
                break;
        }
    }

    private void startPlayer(MediaEntry track)
    {
        String locator;
        position = 0;
        try
        {
            // position was just set to 0, and ProgressTask's first tick comes one second in, so
            // the count matches the time played.
            playbackTimer = new Timer();
            locator = "file:///" + track.folderPath + track.fileName;
            player = Manager.createPlayer(locator);
            player.realize();
            player.prefetch();
            // The control is fetched after prefetch. When the player offers none, the stored level
            // and mute are not applied.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
                // ^ Значения volume и muted проверются каждый раз при запуске
                // воспроизведения, чтобы они не сбрасывались в 0, когда плеер
                // закрывается
            }
            player.start();
            playbackTimer.scheduleAtFixedRate(new ProgressTask(this, track.duration), 1000, 1000);
            player.addPlayerListener(this);
            // Подписка на события плеера: об окончании трека сообщает
            // playerUpdate()
            track.played = true;
            int temp;
            // indexOf gives -1 if the entry is no longer in the playlist, and then nothing is
            // pushed.
            if (shuffle && (temp = playlist.indexOf(track)) != -1)
            {
                history.push(new Integer(temp));
            }
            if (playlistView != null)
            {
                // When the view is on screen the old row is deselected first, then the row at
                // currentIndex is selected to mark the playing track.
                if (playlistView.isShown())
                {
                    playlistView.setSelectedIndex(playlistView.getSelectedIndex(), false);
                }
                playlistView.setSelectedIndex(currentIndex, true);
            }
        }
        catch (Exception e)
        {
            removeCurrentAndAdvance();
        }
    }

    /**
     * Takes the same steps as startPlayer and is used for type 3 entries. It catches only
     * IOException and MediaException, so other runtime exceptions propagate to playTrack's caller.
     */
    private void startPlayerQuietly(MediaEntry track)
    {
        String locator;
        position = 0;
        try
        {
            playbackTimer = new Timer();
            locator = "file:///" + track.folderPath + track.fileName; // Сборка имени файла из
            // пути и имени
            player = Manager.createPlayer(locator);
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
                // ^ Значения volume и muted проверются каждый раз при запуске
                // воспроизведения, чтобы они не сбрасывались в 0, когда плеер
                // закрывается
            }
            player.start();
            playbackTimer.scheduleAtFixedRate(new ProgressTask(this, track.duration), 1000, 1000);
            player.addPlayerListener(this);
            // Подписка на события плеера: об окончании трека сообщает
            // playerUpdate()
            track.played = true;
            int temp;
            if (shuffle && (temp = playlist.indexOf(track)) != -1)
            {
                history.push(new Integer(temp));
            }
            if (playlistView != null)
            {
                if (playlistView.isShown())
                {
                    playlistView.setSelectedIndex(playlistView.getSelectedIndex(), false);
                }
                playlistView.setSelectedIndex(currentIndex, true);
            }
        }
        catch (IOException e)
        {
            removeCurrentAndAdvance();
        }
        catch (MediaException e)
        {
            removeCurrentAndAdvance(); // Если ошибка, удаляем трек из
            // плейлиста и переходим к следующему
        }
    }

    private void playFromOffset(MediaEntry track, int offset)
    {
        /*
         * Для старта с нужной позиции в начало файла временно записывается
         * заголовок ID3, размер которого равен смещению этой позиции; после
         * запуска плеера исходные байты возвращаются на место.
         */
        int startFrame = 0;
        // Offsets of 6 seconds or less start from 0, since offset 6 gives 6 - 1 = 5, which is at
        // most 5. position is set one second before the offset because ProgressTask adds its first
        // second after a one-second delay.
        if (offset - 1 <= 5)
        {
            offset = 0;
        }
        position = offset - 1;

        // Файл, в начало которого подставляется заголовок
        FileConnection mFileIn = null;
        InputStream mInputStream = null;
        OutputStream mOutputStream = null;

        byte[] buffer = new byte[10], dataFrame = new byte[10];
        // ^ buffer - исходные первые 10 байт файла, dataFrame - подставляемый
        // заголовок ID3

        try
        {
            if (offset > 0)
            {
                // Byte position in the file: position times bitrate, divided by 0.008, plus
                // dataOffset. For example, position 10 and bitrate 128 give 160000 plus
                // dataOffset.
                startFrame = (int) (position * track.bitrate / 0.008 + track.dataOffset);
                dataFrame[0] = (byte) 'I';
                dataFrame[1] = (byte) 'D';
                dataFrame[2] = 0x33; // '3'
                dataFrame[3] = 3; // version
                dataFrame[4] = 0; // revision
                dataFrame[5] = 0; // flags
                // The ID3v2 size field stores four 7-bit groups, most significant first, so
                // startFrame is shifted by 21, 14, 7 and 0 bits and masked with 0x7f.
                dataFrame[6] = (byte) (startFrame >> 21 & 0x7f);
                dataFrame[7] = (byte) (startFrame >> 14 & 0x7f);
                dataFrame[8] = (byte) (startFrame >> 7 & 0x7f);
                dataFrame[9] = (byte) (startFrame & 0x7f);

                String locator = "file:///" + track.folderPath + track.fileName;
                // Opened read-write so the first 10 bytes can be saved into buffer before the
                // header overwrites them, and written back in the finally block.
                mFileIn = (FileConnection) Connector.open(locator, Connector.READ_WRITE);
                // Пытаемся открыть файл с правами записи и чтения
                if (mFileIn != null)
                {
                    mFileIn.setReadable(true);
                    mInputStream = mFileIn.openInputStream();
                    mInputStream.read(buffer);
                    mInputStream.close();
                }
            }
            else
            {
                position = 0;
            }

            playbackTimer = new Timer();
            if (mFileIn != null)
            {
                if (offset > 0)
                {
                    mFileIn.setWritable(true);
                    // ^ Делаем файл доступным для записи
                    mOutputStream = mFileIn.openOutputStream();
                    mOutputStream.write(dataFrame);
                    mOutputStream.flush();
                    mOutputStream.close();
                }
            }

            String locator = "file:///" + track.folderPath + track.fileName;
            // The player is created and prefetched from the file while it still carries the
            // substituted header; the finally block restores the original bytes afterwards.
            player = Manager.createPlayer(locator);
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // Пытаемся оперировать громкостью
            if (volumeControl != null)
            {
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
                // ^ Значения volume и muted проверются каждый раз при запуске
                // воспроизведения, чтобы они не сбрасывались в 0, когда плеер
                // закрывается
            }
            player.start();
            playbackTimer.scheduleAtFixedRate(new ProgressTask(this, track.duration), 1000, 1000);
            player.addPlayerListener(this);
            // Подписка на события плеера: об окончании трека сообщает
            // playerUpdate()
            track.played = true;
            int temp;
            if (shuffle && (temp = playlist.indexOf(track)) != -1)
            {
                history.push(new Integer(temp));
            }
            if (playlistView != null)
            {
                if (playlistView.isShown())
                {
                    playlistView.setSelectedIndex(playlistView.getSelectedIndex(), false);
                    // Убираем выделение с предыдущей композиции
                }
                playlistView.setSelectedIndex(currentIndex, true);
                // Помечаем текущую композицию фоном выделения
            }
        }
        catch (Exception e)
        {
            removeCurrentAndAdvance();
        }
        finally
        {
            // Возвращаем исходные байты в начало файла
            if (mOutputStream != null)
            {
                // The original bytes go back only when the header was written, which is the only
                // case where mOutputStream was opened.
                if (offset > 0)
                {
                    try
                    {
                        mOutputStream = mFileIn.openOutputStream();
                        mOutputStream.write(buffer);
                        mOutputStream.flush();
                        mOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Closing has its own try, so a failed restore does not skip it.
            try
            {
                if (mFileIn != null)
                {
                    mFileIn.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after any playback or parse failure. It removes the entry at currentIndex from the
     * view and the playlist, then plays the same index, which now holds the following entry, or
     * wraps to 0 in playTrack. Repeated failures remove one entry per call until one plays or the
     * list is empty.
     */
    private void removeCurrentAndAdvance()
    {
        stopPlayback();
        repaint();
        // The bounds check skips the removal when currentIndex is already past the end.
        if (playlist.size() - 1 >= currentIndex)
        {
            if (playlistView != null)
            {
                playlistView.delete(currentIndex);
            }
            playlist.removeElementAt(currentIndex);
        }
        currentIndex = (playlist.size() == 0) ? 0 : currentIndex;
        playTrack(currentIndex, 0);
    }

    /**
     * Only END_OF_MEDIA is handled, and it advances the same way as the next-track key.
     */
    public final void playerUpdate(Player p, String s, Object obj)
    {
        if (s.equals(PlayerListener.END_OF_MEDIA))
        {
            stopPlayback();
            repaint();
            currentIndex = (playlist.size() == 0) ? (0) : ((shuffle) ? (randomIndex()) : currentIndex + 1);
            playTrack(currentIndex, 0);
        }
    }

    /**
     * Moves chars 0x00A8, 0x00B8 and 0xC0 to 0xFF up into the Unicode Cyrillic range and copies
     * all other chars unchanged; null stays null. For example, 0xC0 + 848 = 0x410, 0xA8 + 857 =
     * 0x401 and 0xB8 + 921 = 0x451.
     */
    private static String fixCharset(String str)
    {
        // Перевод символов Windows-1251, прочитанных как однобайтовые,
        // в кириллицу Unicode
        if (str == null)
        {
            return null;
        }
        char[] chars = str.toCharArray();
        char[] buffer = new char[chars.length];
        int i;
        for (i = 0; i < chars.length; i++)
        {
            // Chars above 255 are kept as they are.
            if (chars[i] > 255)
            {
                buffer[i] = chars[i];
            }
            else
            {
                if (chars[i] == 0x00A8)
                {
                    buffer[i] = (char) (chars[i] + 857);
                }
                else if (chars[i] == 0x00B8)
                {
                    buffer[i] = (char) (chars[i] + 921);
                }
                else if (0x00C0 <= chars[i] && chars[i] <= 0x00FF)
                {
                    buffer[i] = (char) (chars[i] + 848);
                }
                else
                {
                    buffer[i] = chars[i];
                }
            }
        }
        return new String(buffer);
    }

    /**
     * Synchronized with playTrack. It cancels the progress timer and closes the player but keeps
     * both fields. Either may be null, so it can be called before any playback.
     */
    public final synchronized void stopPlayback()
    {
        if (playbackTimer != null)
        {
            playbackTimer.cancel();
        }
        if (player != null)
        {
            player.close();
        }
    }

    /**
     * Builds the playlist List only once, with titles and icons. After that, the parsing threads
     * append to it and commandAction deletes from it in step with playlist. It does nothing when
     * the playlist is empty.
     */
    private void showPlaylist()
    {
        if (playlist.size() == 0)
        {
            return;
        }
        // Проверяем, создавался ли уже список текущего плейлиста
        if (playlistView == null)
        {
            playlistSize = playlist.size();
            int i = 0;
            String[] args = new String[playlistSize];
            Image[] image = new Image[playlistSize];
            Enumeration elements = playlist.elements();
            while (elements.hasMoreElements())
            {
                MediaEntry track = (MediaEntry) elements.nextElement();
                args[i] = trackTitle(track);
                Image icon = null;
                switch (track.type)
                {
                    case 1:
                        icon = mp3Icon;
                        break;
                    case 2:
                        icon = wavIcon;
                        break;
                    case 3:
                        icon = aacIcon;
                        break;
                }
                image[i++] = icon;
            }
            playlistView = new List("", List.IMPLICIT, args, image);

            playlistView.addCommand(deleteCommand);
            playlistView.addCommand(playCommand);
            playlistView.addCommand(backCommand);
            /* Добавляем команды в меню действий */
            playlistView.setSelectCommand(List.SELECT_COMMAND);
            playlistView.setCommandListener(this);
        }
        // Selects the playing row, or row 0 when currentTrack is not in the playlist.
        playlistView.setSelectedIndex((playlist.contains(currentTrack)) ? (currentIndex) : 0, true);
        Display.getDisplay(app).setCurrent(playlistView);
    }

    /**
     * Returns "artist - title" passed through fixCharset when both tags are non-empty. Otherwise
     * it returns the file name without its last four characters, which does not go through
     * fixCharset.
     */
    public static String trackTitle(MediaEntry t)
    {
        String str = null;
        boolean fromFileName = false;
        if (t.artist == null || t.title == null)
        {
            fromFileName = true;
        }
        else if (t.artist.equals("") || t.title.equals(""))
        {
            fromFileName = true;
        }
        else
        {
            str = t.artist + " - " + t.title;
            str = fixCharset(str);
        }
        if (fromFileName)
        {
            str = t.fileName.substring(0, t.fileName.length() - 4);
            // Эта строка выделяет из имени файла название композиции,
            // опуская расширение, если исполнитель или название не указаны
        }
        return str;
    }

    // Случайный индекс ещё не проигранного трека; когда проиграны все,
    // отметки и история сбрасываются
    private int randomIndex()
    {
        // The playlist must not be empty, since Random.nextInt throws IllegalArgumentException for
        // a bound of 0. One random pick is tried first; if that entry was played, the first
        // unplayed entry in list order is returned.
        int index = new Random().nextInt(playlist.size());
        if (!((MediaEntry) playlist.elementAt(index)).played)
        {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++)
        {
            if (!((MediaEntry) playlist.elementAt(i)).played)
            {
                return i;
            }
        }
        // When every entry has been played, all played flags and the history are cleared, and a
        // fresh random index is returned.
        for (int i = 0; i < playlist.size(); i++)
        {
            ((MediaEntry) playlist.elementAt(i)).played = false;
        }
        history.removeAllElements();
        index = new Random().nextInt(playlist.size());
        return index;
    }

    // Остановка воспроизведения при скрытии экрана с запоминанием позиции
    public final void hideNotify()
    {
        // Stops playback when the canvas is hidden, except when the hide came from opening the
        // menu or playlist (lastKey set, keys unlocked, not paused). Nothing happens while
        // app.paused or app.resumePending is set.
        if ((keyLocked || !keyLocked && lastKey == 0 || paused) && !app.paused && !app.resumePending)
        {
            // A non-null hideTimer means a resume from showNotify may still be pending. Cancelling
            // it drops that resume, and the fresh Timer is the one showNotify will use.
            if (hideTimer != null)
            {
                // A resume still waiting is called off; showNotify schedules it anew.
                hideTimer.cancel();
                hideTimer = new Timer();
                paused = true;
            }
            else
            {
                // The position is saved in app.position for the later resume.
                app.position = position;
                stopPlayback();
                paused = true;
                hideTimer = new Timer();
            }
        }
        if (lastKey != 0)
        {
            lastKey = 0;
        }
    }

    // Возобновление воспроизведения
    public final void showNotify()
    {
        // Resumes only after hideNotify stopped playback. It waits one second on hideTimer, then
        // repaints and restarts at app.position, which playTrack honours only for type 1 entries.
        if (paused && !app.paused && !app.resumePending)
        {
            hideTask = new TimerTask()
            {
                public final void run()
                {
                    hideTimer.cancel();
                    PlayerCanvas.this.repaint();
                    // playTrack sets hideTimer to null and paused to false, so the next hideNotify
                    // takes the branch that saves the position.
                    playTrack(currentIndex, app.position);
                }
            };
            hideTimer.schedule(hideTask, 1000);
        }
    }

    // Доступ к закрытым полям для ProgressTask
    public static void setLength(PlayerCanvas canvas, int length)
    {
        canvas.length = length;
    }

    public static int getPosition(PlayerCanvas canvas)
    {
        return canvas.position;
    }

    public static void setPosition(PlayerCanvas canvas, int position)
    {
        canvas.position = position;
    }

    public static int getLength(PlayerCanvas canvas)
    {
        return canvas.length;
    }

    public static int getBarX(PlayerCanvas canvas)
    {
        return canvas.barX;
    }

    public static int getBarY(PlayerCanvas canvas)
    {
        return canvas.barY;
    }

    public static int getBarWidth(PlayerCanvas canvas)
    {
        return canvas.barWidth;
    }

    public static int getBarHeight(PlayerCanvas canvas)
    {
        return canvas.barHeight;
    }

    /**
     * Gives ProgressTask and other classes access to randomIndex; the playlist must not be empty.
     */
    public static int getRandomIndex(PlayerCanvas canvas)
    {
        return canvas.randomIndex();
    }

    public static void setCurrentTrack(PlayerCanvas canvas, MediaEntry track)
    {
        canvas.currentTrack = track;
    }

    public static MediaEntry getCurrentTrack(PlayerCanvas canvas)
    {
        return canvas.currentTrack;
    }

    public static List getPlaylistView(PlayerCanvas canvas)
    {
        return canvas.playlistView;
    }

    public static MmpsPlayer getApp(PlayerCanvas canvas)
    {
        return canvas.app;
    }
}
