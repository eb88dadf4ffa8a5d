import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    private static int defaultPitch = 34;
    /**
     * Only one slot, so 0 is the only valid resId; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Player[] players = new Player[1];
    private int tempo = 34;
    /** 現在のプレイヤー */
    private static int currentPlayer;
    /** 音量 */
    static int volume = 99;
    private static int maxVolume = 100;
    /** 音量コントローラ */
    static VolumeControl volumeControl;
    /**
     * サウンドをメモリにロードする
     *
     * @param resId テーブルのリソースID
     * @param path 音源のリソースパス
     * @param isMidi 未使用(常にMIDIとして読み込む)
     */
    public void load(int resId, String path, boolean isMidi) {
        // Close the player already held in this slot before it is replaced.
        if (players[resId] != null) {
            if (players[resId].getState() != Player.CLOSED)
                players[resId].close();
        }
        boolean mediaGot = false;
        while (!mediaGot) {
            mediaGot = true;
            try {
                players[resId] = Manager.createPlayer(
                        getClass().getResourceAsStream(path), "audio/midi");
            } catch (Exception e) {
                System.out.println("e>" + e);
            }
        }
        try { // realizeの失敗は無視する
            players[resId].realize();
        } catch (Exception ignore) {
        }
        // The shared field keeps the control of the most recently loaded player.
        volumeControl = (VolumeControl) players[resId].getControl("VolumeControl");
        setVolume(resId, volume);
    }
    /**
     * サウンドをプレイする
     *
     * @param resId テーブルのリソースID
     * @param loopCount ループ回数(0の場合は無限ループ)
     * @param seq 未使用
     */
    public static final void play(int resId, int loopCount, boolean seq) {
        // Prefetch only when switching to another id; a prefetch failure here is retried inside
        // the loop below.
        if (resId != currentPlayer) {
            release(currentPlayer);
            try {
                players[resId].prefetch();
            } catch (Exception e) {
            }
        }
        // Tries until the player reports STARTED. A failed attempt is logged and ends the try, as
        // a closed player or a device that cannot start would fail every time.
        while (players[resId].getState() != Player.STARTED) {
            try {
                players[resId].prefetch();
                // setLoopCount rejects 0, and -1 means loop forever. This is how the documented "0
                // = endless" meaning is kept.
                if (loopCount == 0)
                    loopCount = -1;
                players[resId].setLoopCount(loopCount);
                players[resId].start();
                // Updated only after start() has succeeded.
                currentPlayer = resId;
            } catch (Exception e) {
                System.out.println("2e>" + e);
                return;
            }
        }
    }
    /**
     * 現在のプレイヤーのサウンドを停止し、閉じる
     *
     * @param resId 未使用(常に現在のプレイヤーを対象とする)
     * @param seq 未使用
     */
    public static final void stop(int resId, boolean seq) {
        // The argument is ignored; the current player is always the one stopped.
        resId = currentPlayer;
        if (players[resId] != null) {
            // Repeats until CLOSED. A closed player cannot be started again, so load must run
            // before this slot is played again.
            while (players[resId].getState() != Player.CLOSED) {
                try {
                    players[resId].stop();
                    players[resId].deallocate();
                    players[resId].close();
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * メモリからサウンドを解放する(何もしない)
     *
     * @param resId テーブルのリソースID
     */
    public static final void release(int resId) {
    }
    /**
     * 音が再生中であるかを調べる
     *
     * @param resId テーブルのリソースID
     * @param seq 未使用
     * @return 再生中ならtrue
     */
    public static final boolean isPlaying(int resId, boolean seq) {
        // A slot that was never loaded reports not playing.
        if (players[resId] != null) {
            if (players[resId].getState() == Player.STARTED) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    /**
     * 音量を設定する(何もしない)
     *
     * @param resId テーブルのリソースID
     * @param volume 音量
     */
    public static final void setVolume(int resId, int volume) {
    }
}
