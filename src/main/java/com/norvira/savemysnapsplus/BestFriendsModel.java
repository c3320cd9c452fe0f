/*
 * Builds a list of display names and a score from a JSON object, mapping each username in
 * "best_friends" through the session's getDisplay. A parse exception is only printed. If
 * "best_friends" is missing, the list stays empty and the score stays 0. If only "score" is
 * missing, the names already added are kept and the score stays 0.
 */
package com.norvira.savemysnapsplus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BestFriendsModel {

    private ArrayList<String> bestFriends;
    private int score;

    protected SessionApplication session;

    // Constructor to convert JSON object into a Java class instance
    public BestFriendsModel(JSONObject item, SessionApplication session) {
        bestFriends = new ArrayList<String>();
        score = 0;
        this.session = session;
        try {
            JSONArray bestsArray = item.getJSONArray("best_friends");
            for (int i = 0; i < bestsArray.length(); i++) {
                String best_username = bestsArray.getString(i);
                String display = session.getDisplay(best_username);
                bestFriends.add(display);
            }
            score = item.getInt("score");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getBests(){
        return bestFriends;
    }

    public int getScore(){
        return score;
    }
}
