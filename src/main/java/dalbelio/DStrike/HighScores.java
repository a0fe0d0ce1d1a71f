package dalbelio.DStrike;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The high-score table, highest first, and the saved progress: the level to continue from and
 * the score carried into it as bonus. Both live in one record of an RMS record store.
 */
public final class HighScores {
    private static final String STORE = "DStrike";

    public String[] names = {"", "", "", "", "", "", "", "", ""};
    public int[] scores = new int[9];
    public int bonus = 0;
    private int progress = 0;

    public void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 9; i++) {
                    names[i] = input.readUTF();
                    scores[i] = input.readInt();
                }
                progress = input.readInt();
                bonus = input.readInt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        close(store);
    }

    public void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < 9; i++) {
                output.writeUTF(names[i]);
                output.writeInt(scores[i]);
            }
            output.writeInt(progress);
            output.writeInt(bonus);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        close(store);
    }

    /**
     * Stores Assets.level as the level to continue from, with score as its bonus, and saves.
     * Level 1, where a new game starts, leaves nothing to continue.
     */
    public void setProgress(int score) {
        progress = Assets.level > 1 ? Assets.level : 0;
        bonus = score;
        save();
    }

    public int getProgress() {
        return progress;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
}
