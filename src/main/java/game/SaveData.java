/*
 * Saves and restores progress as a single RecordStore record whose fields have a fixed order.
 * saveRecord writes the stage, start role index, companion type, role counters, attachment indices
 * and switches, and loadRecord reads them back in the same order, so the two must change together.
 * open sets hasSave from whether the STORE store holds any record, and clear deletes that store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.Role;

/**
 * The saved game in a RecordStore: the stage, the chosen ship and companion, the role's counters,
 * levels and attachments, and the event switches.
 */
public final class SaveData {
	private static final String STORE = "PRMS_ROL";
	public static boolean hasSave;

	public static void open() {
		hasSave = false;
		try {
			// Opening with false throws if the store does not exist, and the empty catch then
			// leaves hasSave false.
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			hasSave = rs.getNumRecords() > 0;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void saveRecord(String name, int id) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Role role = CGame.currentRole;
			out.writeByte(CGame.currentStageId);
			out.writeByte(CGame.startRoleIndex);
			out.writeByte(CGame.companionType);
			out.writeInt(role.coins);
			out.writeShort(role.experience);
			out.writeByte(role.powerLevel);
			out.writeShort(role.energy[5]);
			out.writeShort(role.companion.level);
			for (int i = 0; i < role.attachments.length; i++)
				out.writeShort(role.attachments[i] == null ? -1 : role.attachments[i].index);
			DrawUtil.writeShortArray(out, GameState.menuEnabled);
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// A next ID above id means that record ID was already handed out, so it is
			// overwritten. A fresh store has next ID 1, so id 1 is added instead.
			if (rs.getNextRecordID() > id)
				rs.setRecord(id, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			hasSave = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Rebuilds the role as a new game does, then puts the saved values back on it. */
	public static void loadRecord(String name, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			// The record bytes are already in memory, so the store can close before parsing.
			rs.closeRecordStore();
			CGame.currentStageId = in.readByte();
			CGame.startRoleIndex = in.readByte();
			CGame.companionType = in.readByte();
			// The role is rebuilt first so the saved values land on a fresh role, and recalcStats
			// then derives its stats from them.
			Role role = CGame.createRole();
			role.coins = in.readInt();
			role.experience = in.readShort();
			role.powerLevel = in.readByte();
			role.energy[5] = in.readShort();
			role.companion.setLevel(in.readShort());
			for (int i = 0; i < role.attachments.length; i++) {
				short index = in.readShort();
				if (role.attachments[i] != null)
					role.attachments[i].index = index;
			}
			role.recalcStats();
			short[] switches = DrawUtil.readShortArray(in);
			// A shorter saved array leaves the remaining switches as they were.
			System.arraycopy(switches, 0, GameState.menuEnabled, 0,
					Math.min(switches.length, GameState.menuEnabled.length));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clear() {
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
		}
		hasSave = false;
	}
}
