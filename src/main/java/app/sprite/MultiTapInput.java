/*
 * Turns keypad events into characters in one of two modes. In direct mode, onKeyPress and
 * onKeyRelease push each key's character with a kind tag (0 press, 1 release) into a 60-slot
 * circular queue, and readChar drains it one entry at a time, setting kind and lastChar. In
 * multi-tap mode, switched on by setMultiTap, digit presses edit textBuffer instead: repeated taps
 * of one key within a second replace the last character with that key's next character, while keys
 * outside the keypad still go to the queue. The per-key character sets come from the constructor
 * string, split by GameCanvas.split on '^'.
 */
package app.sprite;

import z.playw.trashracer.Mid;

public final class MultiTapInput
{

    /**
     * Kind of the entry last returned by readChar: 0 for a press, 1 for a release.
     */
    public byte kind;
    public char lastChar;
    /**
     * Index of the last multi-tap key; it starts at -1 so the first tap never counts as a repeat.
     */
    private int lastKey;
    public boolean enabled;
    public boolean keyReleaseEnabled;
    /**
     * True while unread entries remain; readChar checks this flag rather than comparing the
     * indices.
     */
    public boolean hasChars;
    public StringBuffer textBuffer;
    private char keyChars[][];
    /**
     * Circular indices into kinds and queue: readPos is the next entry to read, writePos the next
     * slot to fill.
     */
    private short readPos;
    private short writePos;
    private byte kinds[];
    private char queue[];
    private boolean multiTap;
    private int maxLength;
    private int tapIndex;
    private long lastTapTime;

    public MultiTapInput(String keySet)
    {
        enabled = true;
        keyReleaseEnabled = true;
        hasChars = false;
        maxLength = 0;
        tapIndex = 0;
        lastKey = -1;
        multiTap = false;
        loadKeys(keySet);
    }

    private void loadKeys(String keySet)
    {
        keyChars = new char[10][];
        // Only the first ten sets are used, one per key index 0 to 9, so '*' and '#' (indices 10
        // and 11) get no characters.
        String sets[] = GameCanvas.split(keySet, '^');
        for(int i = 0; i < keyChars.length; i++)
        {
            String s = sets[i];
            keyChars[i] = new char[s.length()];
            if(s != null)
                for(int j = 0; j < s.length(); j++)
                    keyChars[i][j] = s.charAt(j);
            else
                keyChars[i] = new char[0];
        }

        initQueue(keyChars, 60);
        multiTap = false;
        tapIndex = 0;
        textBuffer = null;
    }

    public final synchronized void clearQueue()
    {
        // Dropping unread entries only needs the read index to catch up with the write index; the
        // arrays keep their old contents.
        readPos = writePos;
        hasChars = false;
    }

    private void initQueue(char keyChars[][], int length)
    {
        this.keyChars = keyChars;
        writePos = 0;
        readPos = 0;
        kinds = new byte[length];
        queue = new char[length];
        hasChars = false;
    }

    public final synchronized char readChar()
    {
        if(!hasChars)
        {
            // '\b' serves as the no-character result, the same value the key handlers treat as an
            // unmapped key.
            return '\b';
        } else
        {
            kind = kinds[readPos];
            lastChar = queue[readPos];
            dequeue();
            return lastChar;
        }
    }

    public final synchronized void onKeyPress(int key)
    {
        if(!enabled)
        {
            return;
        } else
        {
            if(multiTap)
            {
                onMultiTap(key);
                return;
            }
            // Keypad keys take their symbol from the shared table by index, so index 11 gives '#';
            // other key codes go through Mid.keyToChar and are dropped when it yields '\b'.
            int keyIndex = keyToIndex(key);
            char charPressed;
            if(keyIndex != -1)
                charPressed = "0123456789*#".charAt(keyIndex);
            else
            {
                charPressed = Mid.keyToChar(key);
                if('\b' == charPressed)
                    return;
            }
            enqueue((byte)0, charPressed);
            return;
        }
    }

    public final synchronized void onKeyRelease(int key)
    {
        // Releases are ignored in multi-tap mode; the single | evaluates both operands but gives
        // the same result as ||.
        if(!keyReleaseEnabled | multiTap)
        {
            return;
        } else
        {
            int keyIndex = keyToIndex(key);
            char charPressed;
            if(keyIndex != -1)
                charPressed = "0123456789*#".charAt(keyIndex);
            else
            {
                charPressed = Mid.keyToChar(key);
                if('\b' == charPressed)
                    return;
            }
            enqueue((byte)1, charPressed);
            return;
        }
    }

    private synchronized void onMultiTap(int key)
    {
        int keyIndex = keyToIndex(key);
        // '*' and '#' reach cycleKey, which ignores them because their indices lie past keyChars;
        // only keys without an index are queued.
        if(keyIndex != -1)
        {
            cycleKey(keyIndex);
        } else
        {
            char charPressed = Mid.keyToChar(key);
            if('\b' != charPressed)
                enqueue((byte)0, charPressed);
        }
    }

    // Repeated presses of the same key within a second cycle through its characters
    private void cycleKey(int index)
    {
        long currentTime = System.currentTimeMillis();
        if(index >= 0 && index < keyChars.length && keyChars[index].length > 0)
        {
            // For a key with three characters, taps less than 1000 ms apart pick indices 0, 1, 2,
            // then 0 again, each replacing the character the previous tap appended.
            if(index == lastKey && lastTapTime + 1000L > currentTime && keyChars[index].length > 1)
            {
                deleteLastChar();
                tapIndex = (tapIndex + 1) % keyChars[index].length;
            } else
            {
                tapIndex = 0;
                // A different key, or a tap after the timeout, overwrites the final character when
                // the buffer is full: with maxLength 8 and 8 characters, index 7 is removed first,
                // so the length stays 8.
                if(textBuffer.length() >= maxLength)
                    textBuffer.deleteCharAt(maxLength - 1);
            }
            textBuffer.append(keyChars[index][tapIndex]);
            lastTapTime = currentTime;
            lastKey = index;
        }
    }

    private static int keyToIndex(int key)
    {
        switch(key)
        {
        case 48: // '0'
            return 0;

        case 49: // '1'
            return 1;

        case 50: // '2'
            return 2;

        case 51: // '3'
            return 3;

        case 52: // '4'
            return 4;

        case 53: // '5'
            return 5;

        case 54: // '6'
            return 6;

        case 55: // '7'
            return 7;

        case 56: // '8'
            return 8;

        case 57: // '9'
            return 9;

        case 42: // '*'
            return 10;

        case 35: // '#'
            return 11;

        default:
            return -1;
        }
    }

    private void deleteLastChar()
    {
        if(textBuffer.length() > 0)
            textBuffer.deleteCharAt(textBuffer.length() - 1);
    }

    public final void enqueue(byte kind, char keyChar)
    {
        kinds[writePos] = kind;
        queue[writePos] = keyChar;
        writePos++;
        if(writePos == queue.length)
            writePos = 0;
        hasChars = true;
    }

    private void dequeue()
    {
        readPos++;
        if(readPos == queue.length)
            readPos = 0;
        // hasChars becomes false once the read index reaches the write index.
        hasChars = readPos != writePos;
    }

    public final void setMultiTap(boolean multiTap, int maxLength)
    {
        this.multiTap = multiTap;
        this.maxLength = maxLength;
        // Each switch into multi-tap makes a fresh, empty StringBuffer, and cycleKey appends to it
        // directly, so this call must come before any multi-tap digit press.
        if(this.multiTap)
            textBuffer = new StringBuffer();
    }

}
