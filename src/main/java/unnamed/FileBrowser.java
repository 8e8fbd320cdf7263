/*
 * Shows the phone's disks and folders in a list screen. It turns what the user opens into
 * MediaEntry tracks for the player canvas, or saves the canvas's playlist into the folder shown.
 * The constructor starts at PlayerCanvas.prefixPath, and loadDirectory reads a folder, filters it
 * by mode and hands the rows to showList; commandAction then moves between folders or passes one
 * row or the marked rows to openEntry and returnToPlayer. Row positions for each folder level are
 * kept in the static indexStack, pushed on descending or leaving and popped when a listing is
 * shown with restoreSelection set. Playlist files hold length-prefixed UTF-8 paths, written by
 * savePlaylist and read by readPlaylist, and saveConfig records the playlist path last loaded or
 * saved.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mps.MmpsPlayer;

/**
 * Registers itself as the command listener of each list that showList builds, so every key action
 * arrives in commandAction.
 */
public final class FileBrowser
  implements CommandListener
{

    /**
     * browseMode picks the behaviour. Modes 0 and 1 list media files and folders and, on open,
     * hand tracks to loadPlaylist or appendTracks. Mode 2 lists playlists and folders and loads a
     * chosen playlist, and mode 3 shows the same listing with a save command in place of select.
     * The first listing is of PlayerCanvas.prefixPath, or the disk list when that path is empty.
     */
    public FileBrowser(MmpsPlayer mmpsplayer, int browseMode)
    {
        currentPath = "";
        parentName = "..";
        diskLabels = new Vector();
        restoreSelection = false;
        mode = 0;
        markedIndices = new Vector();
        Enumeration enumeration1 = FileSystemRegistry.listRoots();
        Vector vector1 = new Vector();
        // Adds one label and one disk icon per root, in the order listRoots returns them; each
        // label is the root name behind "Disk ", a five-character prefix that commandAction and
        // openEntry strip with substring(5).
        for(; enumeration1.hasMoreElements(); vector1.addElement(PlayerCanvas.diskImage))
            diskLabels.addElement((new StringBuffer()).append("Disk ").append((String)enumeration1.nextElement()).toString());

        // rootNames and icons stay parallel arrays of the same length, used together as the
        // top-level listing.
        rootNames = new String[diskLabels.size()];
        diskLabels.copyInto(rootNames);
        icons = new Image[vector1.size()];
        vector1.copyInto(icons);
        mode = browseMode;
        openCommand = new Command("Открыть", Command.ITEM, 2);
        if(browseMode == 3)
            saveCommand = new Command("Сохран.", Command.ITEM, 1);
        else
            selectCommand = new Command("Выбор", Command.ITEM, 1);
        // The back command has an empty label; pressing it returns to the player's current screen.
        backCommand = new Command("", Command.BACK, 1);
        player = mmpsplayer;
        // indexStack is static, so it is created only once and row positions pushed by earlier
        // browsers carry over to this one.
        if(indexStack == null)
            indexStack = new Stack();
        currentPath = PlayerCanvas.prefixPath;
        // Lets the first showList pop the row saved when a browser was last left.
        restoreSelection = true;
        loadDirectory(currentPath);
    }

    /**
     * Builds a new list each time and makes it the current screen. The title asks for a file only
     * in mode 2 and for a folder otherwise.
     */
    private void showList(String names[], Image images[])
    {
        // Picking a row of an IMPLICIT list fires SELECT_COMMAND, which commandAction treats like
        // Open.
        list = new List(mode != 3 ? (mode != 2 ? "Выберите папку" : "Выберите файл") : "Выберите папку", List.IMPLICIT, names, images);
        // An index is popped only on going up or on first display; descending pushes without
        // popping, so each level's row waits on the stack until the user comes back up to it.
        if(!indexStack.empty() && restoreSelection)
        {
            // An index from a fuller listing (tracks and playlists) may be past a playlists-only one.
            int index = ((Integer)indexStack.pop()).intValue();
            // A -1, pushed by a back press with nothing selected, fails this check as well.
            if(index >= 0 && index < names.length)
                list.setSelectedIndex(index, true);
        }
        list.setSelectCommand(List.SELECT_COMMAND);
        list.addCommand(openCommand);
        list.addCommand(backCommand);
        if(mode == 3)
            list.addCommand(saveCommand);
        else
            list.addCommand(selectCommand);
        list.setCommandListener(this);
        Display.getDisplay(player).setCurrent(list);
    }

    private void loadDirectory(String s)
    {
        if(s.equals(""))
        {
            entryNames = rootNames;
            showList(rootNames, icons);
            return;
        }
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        Enumeration enumeration1 = null;
        FileConnection fileconnection = null;
        try
        {
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString());
            enumeration1 = fileconnection.list();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // ".." is added in finally so it heads the list whether or not opening worked; its
            // null image gives a row without an icon.
            vector1.addElement(parentName);
            vector2.addElement(null);
            try
            {
                if(fileconnection != null)
                    fileconnection.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // A folder that fails to open or list shows ".." alone.
        while(enumeration1 != null && enumeration1.hasMoreElements())
        {
            String s1 = (String)enumeration1.nextElement();
            Image image;
            // Folder names from list() end in '/', which is how folders are told from files here
            // and in commandAction.
            if(s1.endsWith("/"))
                image = PlayerCanvas.folderImage;
            else
            if(mode == 2 || mode == 3)
            {
                if(!isPlt(s1))
                    continue;
                image = PlayerCanvas.pltIcon;
            } else
            if(isMp3(s1))
                image = PlayerCanvas.mp3Icon;
            else
            if(isWav(s1))
                image = PlayerCanvas.wavIcon;
            else
            if(isAac(s1))
                image = PlayerCanvas.aacIcon;
            else
                continue;
            vector2.addElement(image);
            vector1.addElement(s1);
        }

        // Row 0 is always "..", followed by the kept entries in the order list() returned them.
        entryNames = new String[vector1.size()];
        vector1.copyInto(entryNames);
        Image images[] = new Image[vector2.size()];
        vector2.copyInto(images);
        showList(entryNames, images);
    }

    /**
     * Collects every mp3, wav and aac file in s, and through recursion in all its subfolders, into
     * vector depth first. Each entry gets the type byte 1, 2 or 3 also used by openEntry and
     * readPlaylist. Playlists are not read here. s must end in '/' since names are appended to it;
     * if the folder cannot be opened, nothing is added for it.
     */
    private void scanFolder(String s, Vector vector)
    {
        FileConnection connection = null;
        Enumeration enumeration1;
        try
        {
            connection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString());
            enumeration1 = connection.list();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            return;
        }
        finally
        {
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        while(enumeration1.hasMoreElements()) 
        {
            String s1 = (String)enumeration1.nextElement();
            if(s1.endsWith("/"))
                scanFolder((new StringBuffer()).append(s).append(s1).toString(), vector);
            else
            if(isMp3(s1))
                vector.addElement(new MediaEntry(s1, s, (byte)1));
            else
            if(isWav(s1))
                vector.addElement(new MediaEntry(s1, s, (byte)2));
            else
            if(isAac(s1))
                vector.addElement(new MediaEntry(s1, s, (byte)3));
        }
    }

    /**
     * Open, or picking a row, moves into a folder or disk, goes up on "..", or opens files. Select
     * marks files or opens a whole folder, save writes the canvas playlist here, and back leaves
     * the browser. Only back acts when no row is selected.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Cleared so the reload after descending does not pop a saved index; only the ".." branch
        // sets it back.
        restoreSelection = false;
        selectedIndex = list.getSelectedIndex();
        if(selectedIndex != -1)
        {
            boolean mp3 = isMp3(entryNames[selectedIndex]);
            boolean wav = isWav(entryNames[selectedIndex]);
            boolean aac = isAac(entryNames[selectedIndex]);
            boolean plt = isPlt(entryNames[selectedIndex]);
            if(command == openCommand || command == List.SELECT_COMMAND)
            {
                if(entryNames[selectedIndex].equals(".."))
                {
                    // Cuts the last folder: the final '/' and one more character are dropped, then
                    // the path is cut after the previous '/'. "E:/Music/Rock/" gives "E:/Music/",
                    // and a disk root "E:/" gives "" (lastIndexOf -1 plus 1 is 0), which reloads
                    // the disk list.
                    currentPath = currentPath.substring(0, currentPath.substring(0, currentPath.length() - 2).lastIndexOf('/') + 1);
                    restoreSelection = true;
                } else
                if(diskLabels.contains(entryNames[selectedIndex]))
                {
                    int i = diskLabels.indexOf(entryNames[selectedIndex]);
                    // Strips the five-character "Disk " prefix, so "Disk E:/" becomes "E:/".
                    currentPath = ((String)diskLabels.elementAt(i)).substring(5);
                    // The row is pushed so that coming back up with ".." reselects it.
                    indexStack.push(new Integer(selectedIndex));
                } else
                if(entryNames[selectedIndex].endsWith("/"))
                {
                    currentPath = (new StringBuffer()).append(currentPath).append(entryNames[selectedIndex]).toString();
                    indexStack.push(new Integer(selectedIndex));
                } else
                {
                    // With marks present, Open on any file ignores the highlighted file and
                    // delivers the marked rows instead, in the order they were marked, with marked
                    // playlists expanded in place into their tracks.
                    if(markedIndices.size() > 0)
                    {
                        Vector vector = new Vector();
                        for(Enumeration enumeration1 = markedIndices.elements(); enumeration1.hasMoreElements();)
                        {
                            // Names come from the list rows, which still match entryNames because
                            // marking only swaps images.
                            String s1 = list.getString(((Integer)enumeration1.nextElement()).intValue());
                            if(isMp3(s1))
                                vector.addElement(new MediaEntry(s1, currentPath, (byte)1));
                            else
                            if(isWav(s1))
                                vector.addElement(new MediaEntry(s1, currentPath, (byte)2));
                            else
                            if(isAac(s1))
                                vector.addElement(new MediaEntry(s1, currentPath, (byte)3));
                            else
                            if(isPlt(s1))
                            {
                                Vector vector1 = readPlaylist((new StringBuffer()).append(currentPath).append(s1).toString(), 0);
                                if(vector1.size() > 0)
                                {
                                    for(Enumeration enumeration2 = vector1.elements(); enumeration2.hasMoreElements(); vector.addElement(enumeration2.nextElement()));
                                }
                            }
                        }

                        returnToPlayer(vector);
                        return;
                    }
                    // With no marks, only media and playlist rows are opened; any other row does
                    // nothing.
                    if(mp3 || wav || aac || plt)
                        openEntry(entryNames[selectedIndex]);
                    return;
                }
                // Reached only after the path changed; marks are row numbers of the old listing,
                // so they are dropped before it is replaced.
                markedIndices.removeAllElements();
                loadDirectory(currentPath);
            } else
            if(command == selectCommand)
            {
                // Select on a media or playlist entry toggles its mark, swapping its type icon for
                // markedIcon and back.
                if(mp3 || wav || plt || aac)
                {
                    // Marks are kept as Integer row indices; contains and removeElement compare
                    // them by value through Integer.equals.
                    Integer integer = new Integer(selectedIndex);
                    Image image = null;
                    if(markedIndices.contains(integer))
                    {
                        markedIndices.removeElement(integer);
                        if(mp3)
                            image = PlayerCanvas.mp3Icon;
                        else
                        if(wav)
                            image = PlayerCanvas.wavIcon;
                        else
                        if(plt)
                            image = PlayerCanvas.pltIcon;
                        else
                        if(aac)
                            image = PlayerCanvas.aacIcon;
                    } else
                    {
                        markedIndices.addElement(integer);
                        image = PlayerCanvas.markedIcon;
                    }
                    // Rewrites the row with its own text, so only its image changes.
                    list.set(selectedIndex, list.getString(selectedIndex), image);
                    return;
                }
                // Reached for a folder, disk or ".." row: earlier marks get their type icons back,
                // this row is shown marked, and after a 100 ms pause openEntry runs on it.
                if(markedIndices.size() > 0)
                {
                    for(Enumeration enumeration = markedIndices.elements(); enumeration.hasMoreElements();)
                    {
                        int j = ((Integer)enumeration.nextElement()).intValue();
                        String s2 = list.getString(j);
                        if(isMp3(s2))
                            list.set(j, s2, PlayerCanvas.mp3Icon);
                        else
                        if(isWav(s2))
                            list.set(j, s2, PlayerCanvas.wavIcon);
                        else
                        if(isAac(s2))
                            list.set(j, s2, PlayerCanvas.aacIcon);
                        else
                        if(isPlt(s2))
                            list.set(j, s2, PlayerCanvas.pltIcon);
                    }

                }
                list.set(selectedIndex, list.getString(selectedIndex), PlayerCanvas.markedIcon);
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // Placed in finally, so openEntry runs even if the sleep is interrupted. In
                    // modes 0 and 1 a folder or disk row is scanned recursively and ".." scans the
                    // current folder; in mode 2 openEntry returns at once for these rows and the
                    // browser stays shown.
                    openEntry(entryNames[selectedIndex]);
                }
            } else
            if(command == saveCommand)
            {
                // Returns to the canvas first, then writes its playlist under the current folder,
                // in place of any file of that name.
                PlayerCanvas playercanvas = player.view;
                // The canvas is recorded as the view's current screen before it is shown, so a
                // later back from a browser returns to it.
                player.view.current = playercanvas;
                Display.getDisplay(player).setCurrent(playercanvas);
                // playlistName is joined to the folder without an extension, since savePlaylist
                // appends .plt itself.
                savePlaylist((new StringBuffer()).append(currentPath).append(playercanvas.playlistName).toString(), playercanvas.playlist, true);
            }
        }
        // Checked outside the selected-index test, so back works on an empty list too; storing
        // prefixPath and pushing the row lets the next browser reopen at this folder and row.
        if(command == backCommand)
        {
            markedIndices.removeAllElements();
            PlayerCanvas.prefixPath = currentPath;
            indexStack.push(new Integer(selectedIndex));
            Display.getDisplay(player).setCurrent(player.view.current);
        }
    }

    /**
     * Case-insensitive check of the last four characters against mp3Extension; names of four
     * characters or fewer never match, so a file named just ".mp3" is not taken as a track.
     */
    private static boolean isMp3(String s)
    {
        boolean flag = false;
        if(s.length() > 4)
            flag = s.substring(s.length() - 4).equalsIgnoreCase(mp3Extension);
        return flag;
    }

    /**
     * Same rule as isMp3, against wavExtension.
     */
    private static boolean isWav(String s)
    {
        boolean flag = false;
        if(s.length() > 4)
            flag = s.substring(s.length() - 4).equalsIgnoreCase(wavExtension);
        return flag;
    }

    /**
     * Same rule as isMp3, against aacExtension.
     */
    private static boolean isAac(String s)
    {
        boolean flag = false;
        if(s.length() > 4)
            flag = s.substring(s.length() - 4).equalsIgnoreCase(aacExtension);
        return flag;
    }

    /**
     * Same four-character, case-insensitive rule against pltExtension; unlike the three media
     * checks it is public.
     */
    public static boolean isPlt(String s)
    {
        boolean flag = false;
        if(s.length() > 4)
            flag = s.substring(s.length() - 4).equalsIgnoreCase(pltExtension);
        return flag;
    }

    public static void savePlaylist(String path, Vector tracks, boolean overwrite)
    {
        FileConnection fileconnection = null;
        OutputStream outputstream = null;
        try
        {
            String s1 = (new StringBuffer()).append(path).append(pltExtension).toString();
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s1).toString(), Connector.READ_WRITE);
            // Opened READ_WRITE so a missing file can be created and an existing one truncated or
            // sized.
            if(!fileconnection.exists())
                fileconnection.create();
            long l = 0L;
            // overwrite cuts the file and writes from offset 0. Without it, writing starts at the
            // current file size, so the entries are appended to the existing playlist.
            if(!overwrite)
                l = fileconnection.fileSize();
            else
                fileconnection.truncate(0L);
            outputstream = fileconnection.openOutputStream(l);
            // path comes without the extension, and savePath keeps it extension-free: "E:/a.plt"
            // gives "E:/a".
            PlayerCanvas.savePath = s1.substring(0, s1.length() - 4);
            // each entry: 2-byte big-endian length followed by the UTF-8 path
            for(Enumeration enumeration1 = tracks.elements(); enumeration1.hasMoreElements();)
            {
                MediaEntry mediaentry = (MediaEntry)enumeration1.nextElement();
                byte pathBytes[] = (new StringBuffer()).append(mediaentry.folderPath).append(mediaentry.fileName).toString().getBytes("utf-8");
                // The byte length, not the character count, is stored: "E:/ä.mp3" is 9 bytes in
                // UTF-8 but 8 characters.
                char c = (char)pathBytes.length;
                outputstream.write(new byte[] {
                    (byte)(c >> 8 & 0xff), (byte)(c & 0xff)
                });
                outputstream.write(pathBytes);
            }

            outputstream.flush();
            // Reached only after every entry was written and flushed; the config gets the path
            // with its extension, e.g. "E:/a.plt".
            saveConfig(s1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(outputstream != null)
                    outputstream.close();
                if(fileconnection != null)
                    fileconnection.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns one row name into tracks and hands them to returnToPlayer, with what each name yields
     * depending on mode. Names that give nothing in the current mode return early and the browser
     * stays shown. Mode 3 has no case, so its empty vector only brings the player screen back.
     */
    private void openEntry(String s)
    {
        Vector vector = new Vector();
        switch(mode)
        {
        case 0:
        case 1:
            // ".." here means the folder now shown, so its whole tree is gathered.
            if(s.equals(".."))
                scanFolder(currentPath, vector);
            else
            // a disk of the top level: its root, without the "Disk " prefix
            if(diskLabels.contains(s))
                scanFolder(s.substring(5), vector);
            else
            if(s.endsWith("/"))
                scanFolder((new StringBuffer()).append(currentPath).append(s).toString(), vector);
            else
            if(isMp3(s))
                vector.addElement(new MediaEntry(s, currentPath, (byte)1));
            else
            if(isWav(s))
                vector.addElement(new MediaEntry(s, currentPath, (byte)2));
            else
            if(isAac(s))
                vector.addElement(new MediaEntry(s, currentPath, (byte)3));
            else
            if(isPlt(s))
                vector = readPlaylist((new StringBuffer()).append(currentPath).append(s).toString(), 0);
            else
                return;
            break;

        case 2:
            if(isPlt(s))
            {
                vector = readPlaylist((new StringBuffer()).append(currentPath).append(s).toString(), 0);
                // Only a playlist that yields tracks becomes the save target: savePath is its path
                // minus ".plt", and the config records the full name.
                if(vector.size() > 0)
                {
                    PlayerCanvas.savePath = (new StringBuffer()).append(currentPath).append(s).toString().substring(0, (new StringBuffer()).append(currentPath).append(s).toString().length() - 4);
                    saveConfig((new StringBuffer()).append(currentPath).append(s).toString());
                }
            } else
            {
                return;
            }
            break;
        }
        returnToPlayer(vector);
    }

    /**
     * On a non-empty vector, prefixPath and the pushed row are stored for the next browser, the
     * player screen is shown, and tracks go to loadPlaylist in modes 0 and 2 or appendTracks in
     * mode 1; mode 3 passes nothing on. An empty vector only switches back, storing neither path
     * nor row.
     */
    private void returnToPlayer(Vector vector)
    {
        if(vector.size() != 0)
        {
            markedIndices.removeAllElements();
            PlayerCanvas.prefixPath = currentPath;
            indexStack.push(new Integer(selectedIndex));
            Display.getDisplay(player).setCurrent(player.view);
            if(mode == 0)
                PlayerCanvas.savePath = null;
            if(mode == 0 || mode == 2)
                player.view.loadPlaylist(vector);
            else
            if(mode == 1)
                player.view.appendTracks(vector);
        } else
        {
            Display.getDisplay(player).setCurrent(player.view);
        }
    }

    /**
     * Reads the format savePlaylist writes and returns media entries, each split at its last '/'
     * into folder and file name. i rotates the result: with entries A, B, C, D and i = 2 the order
     * becomes C, D, A, B, and i = 0 keeps file order. Entries that are not mp3, wav or aac are
     * skipped and do not count towards i. A missing file or one under two bytes gives an empty
     * vector, and any exception empties it too.
     */
    public static Vector readPlaylist(String s, int i)
    {
        Vector vector = new Vector();
        FileConnection fileconnection = null;
        InputStream inputstream = null;
        try
        {
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString(), Connector.READ);
            if(!fileconnection.exists())
                return vector;
            long l = fileconnection.fileSize();
            if(l >= 2L)
            {
                byte lengthBytes[] = new byte[2];
                inputstream = fileconnection.openInputStream();
                int l1 = 0;
                int j = 0;
                boolean wrapPending = true;
                while(l1 < l)
                {
                    inputstream.read(lengthBytes);
                    l1 += 2;
                    // Big-endian 16-bit length, masked so bytes above 127 do not sign-extend: 0x01
                    // 0x05 gives 261.
                    int k = (lengthBytes[0] & 0xff) << 8 | (lengthBytes[1] & 0xff);
                    // A length that runs past the file size aborts the whole read through the
                    // catch below.
                    if((l1 += k) > l)
                        throw new Exception();
                    byte nameBytes[] = new byte[k];
                    inputstream.read(nameBytes);
                    String s1 = new String(nameBytes, "utf-8");
                    boolean mp3 = isMp3(s1);
                    boolean wav = isWav(s1);
                    boolean aac = isAac(s1);
                    if(!mp3 && !wav && !aac)
                        continue;
                    // A path with no '/' gives an empty folder and the whole string as name, since
                    // lastIndexOf returns -1.
                    String s2 = s1.substring(0, s1.lastIndexOf('/') + 1);
                    String s3 = s1.substring(s1.lastIndexOf('/') + 1);
                    int type = 0;
                    if(mp3)
                        type = 1;
                    else
                    if(wav)
                        type = 2;
                    else
                    if(aac)
                        type = 3;
                    // entries from index i onward are placed in front of the earlier ones
                    if(j == i && wrapPending)
                    {
                        wrapPending = false;
                        j = 0;
                    }
                    // Before the wrap, j is the end of the list; after it, j is the end of the
                    // moved block, so later entries keep their order ahead of the earlier ones.
                    vector.insertElementAt(new MediaEntry(s3, s2, (byte)type), j);
                    j++;
                }

            }
        }
        catch(Exception ex)
        {
            vector.removeAllElements();
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(fileconnection != null)
                    fileconnection.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return vector;
    }

    /**
     * Replaces the content of MpS.cfg in MmpsPlayer.dataFolder with s as UTF-8 with no terminator;
     * callers pass a playlist path including .plt. Failures are printed and ignored.
     */
    public static void saveConfig(String s)
    {
        FileConnection fileconnection = null;
        OutputStream outputstream = null;
        try
        {
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(MmpsPlayer.dataFolder).append("MpS.cfg").toString(), Connector.READ_WRITE);
            if(!fileconnection.exists())
                fileconnection.create();
            // openOutputStream writes over the old path and keeps what is past it
            fileconnection.truncate(0L);
            outputstream = fileconnection.openOutputStream();
            outputstream.write(s.getBytes("utf-8"));
            outputstream.flush();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(outputstream != null)
                    outputstream.close();
                if(fileconnection != null)
                    fileconnection.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private Command openCommand;
    /**
     * Only one of selectCommand and saveCommand is created, depending on mode.
     */
    private Command selectCommand;
    private Command saveCommand;
    private Command backCommand;
    private String currentPath;
    private String parentName;
    /**
     * Top-level rows, one "Disk " label per root, fixed at construction.
     */
    private String rootNames[];
    /**
     * Names of the rows now shown, index for index with list.
     */
    private String entryNames[];
    /**
     * Same labels as rootNames; used to tell a disk row from other rows.
     */
    private Vector diskLabels;
    private MmpsPlayer player;
    /**
     * Static, so it refers to the list built last by any browser.
     */
    public static List list;
    /**
     * Each extension must be four characters long, since the checks compare only the last four
     * characters of a name.
     */
    public static String mp3Extension = ".mp3";
    public static String pltExtension = ".plt";
    public static String aacExtension = ".aac";
    public static String wavExtension = ".wav";
    private Image icons[];
    /**
     * Row index read at the start of commandAction; -1 when nothing is selected.
     */
    private int selectedIndex;
    /**
     * Saved row per folder level, pushed on descent and on leaving and popped by showList; shared
     * by every browser instance.
     */
    public static Stack indexStack;
    /**
     * When true, the next showList pops and reselects a saved row.
     */
    private boolean restoreSelection;
    /**
     * Value from 0 to 3 that chooses the listing filter, the commands and what opened entries do.
     */
    private int mode;
    /**
     * Integer row indices of marked entries, in marking order; they only mean anything for the
     * listing they were made on.
     */
    private Vector markedIndices;

}
