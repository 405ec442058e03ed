/*
 * Keeps an eight-entry high-score table as parallel name and score strings, persists it in a
 * record store and exchanges it with a remote score server. Index 8 is a ninth slot that sort
 * ranks with the rest but save and submit never write, so whatever sorts below the top eight drops
 * out. save sorts and then writes the eight pairs plus an optional flag into record 1, and load
 * reads them back in the same order. submit posts the top eight, replaces the table with the reply
 * and saves through the game's high-score object.
 */
package com.jalrorel.game.sexxonix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class HighScores {

    /**
     * Endpoint that submit posts to; its count parameter matches the eight entries written in the
     * body.
     */
    public static String submitUrl = "http://scores.example/servlet/submit_scores_binary?id=62&table=quest&count=8";
    static String playerName = "";
    public String[] names = new String[8 + 1];
    public String[] scores = new String[8 + 1];
    GameState game;

    public HighScores(GameState game) {
        // Every slot starts with a placeholder name and a zero score, so sort and save never meet
        // a null.
        for (int i = 0; i < this.names.length; i++) {
            this.names[i] = ".";
            this.scores[i] = "0";
        }
        this.game = game;
    }

    // Compares two decimal score strings numerically by length, then digit by digit
    private static boolean isHigherScore(String a, String b) {
        // Without leading zeros a longer digit string is the larger number, e.g. "120" beats "99"
        // on length alone.
        if (a.length() > b.length()) {
            return true;
        }
        if (a.length() < b.length()) {
            return false;
        }
        if (a.length() == b.length()) {
            // Equal lengths compare character codes left to right, which for ASCII digits follows
            // numeric order; "305" against "350" is decided at index 1. Identical strings fall
            // through to false, so a tie never counts as higher.
            for (int i = 0; i < a.length(); i++) {
                if (a.getBytes()[i] > b.getBytes()[i]) {
                    return true;
                }
                if (a.getBytes()[i] < b.getBytes()[i]) {
                    return false;
                }
            }
        }
        return false;
    }

    public final void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.open("highscores", true);
            // An empty store is left alone, keeping the placeholder entries from the constructor.
            if (rs.getRecordCount() != 0) {
                byte[] data = rs.readRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // Resets the spare slot so no leftover entry can be sorted into the freshly loaded
                // table.
                this.names[8] = ".";
                this.scores[8] = "0";
                for (int i = 0; i < 8; i++) {
                    this.names[i] = dis.readUTF();
                    this.scores[i] = dis.readUTF();
                }
                // The trailing boolean exists only when bgSn is set, mirroring save; the read
                // order must match the write order exactly.
                if (GameState.bgSn != null) {
                    GameState.bgDone = dis.readBoolean();
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public final void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.open("highscores", true);
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            DataOutputStream daOut = new DataOutputStream(baOut);
            // Sorting first means the eight pairs written are the top eight of all nine slots.
            sort();
            for (int i = 0; i < 8; i++) {
                daOut.writeUTF(this.names[i]);
                daOut.writeUTF(this.scores[i]);
            }
            if (GameState.bgSn != null) {
                daOut.writeBoolean(GameState.bgDone);
            }
            byte[] data = baOut.toByteArray();
            daOut.close();
            // The table always lives in record 1: the first save adds it and later saves overwrite
            // it.
            if (rs.getRecordCount() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.replaceRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    public final void sort() {
        // Selection sort over all nine slots: each pass finds the highest score at or after i and
        // swaps that pair into i. Because isHigherScore is strict, the first of equal scores wins,
        // e.g. scores 5, 9, 9 put the 9 from index 1 first.
        for (int i = 0; i < 9; i++) {
            String score = this.scores[i];
            String name = this.names[i];
            int place = i;
            for (int j = i + 1; j < 9; j++) {
                if (isHigherScore(this.scores[j], score)) {
                    score = this.scores[j];
                    name = this.names[j];
                    place = j;
                }
            }
            this.scores[place] = this.scores[i];
            this.names[place] = this.names[i];
            this.scores[i] = score;
            this.names[i] = name;
        }
    }

    public final boolean submit() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bout);
        try {
            // Body layout is an int count of 8, then for each entry a UTF name and an int score; a
            // score string that fails to parse is sent as 0.
            data.writeInt(8);
            for (int i = 0; i < 8; i++) {
                data.writeUTF(this.names[i]);
                int score = 0;
                try {
                    score = Integer.parseInt(this.scores[i]);
                } catch (Exception e) {
                }
                data.writeInt(score);
            }
            data.close();
        } catch (IOException e) {
        }
        byte[] buffer = bout.toByteArray();
        HttpConnection c = null;
        DataInputStream input = null;
        OutputStream output = null;
        try {
            c = (HttpConnection) ConnectionFactory.open(submitUrl, 3);
            c.setRequestMethod("POST");
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            c.setRequestProperty("Accept-Language", "en");
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Content-Language", "en-US");
            c.setRequestProperty("Content-Length", Integer.toString(buffer.length));
            c.setRequestProperty("Content-Type", "application/octet-stream");
            output = c.openOutputStream();
            output.write(buffer);
            output.close();
            // The reply uses the same layout without the count: eight UTF names, each followed by
            // an int score.
            input = c.openDataInputStream();
            output = null;
            if (input != null) {
                for (int i = 0; i < 8; i++) {
                    this.names[i] = input.readUTF();
                    this.scores[i] = new StringBuilder().append("").append(input.readInt()).toString();
                    // Entries the server returns with score 0 get an empty name, so unused rows
                    // carry no name.
                    if (this.scores[i].equals("0")) {
                        this.names[i] = "";
                    }
                }
                input.close();
                input = null;
            }
            c.close();
            c = null;
            // Persists through the game's highScores field; save re-sorts before writing.
            this.game.highScores.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes whatever stream or connection is still referenced, ignoring errors, so a
            // failed exchange returns false instead of throwing.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}
