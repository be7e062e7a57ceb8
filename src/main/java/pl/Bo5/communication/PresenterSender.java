/*
 * Pushes JSON messages about the match to presenter displays listed in the comma-separated
 * "presenterIPs" preference. Each public sent* method builds one JSON object and passes its text
 * to sent, which starts one thread per address. Every message opens a fresh TCP connection on port
 * 6000, writes one line and closes it. Failures are only printed, and nothing reports back to the
 * caller. The sockets list is separate from this path: it holds connections opened by
 * ClientThread, and close shuts them.
 */
package pl.Bo5.communication;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.B5Application;
import pl.Bo5.model.Match;
import pl.Bo5.model.base.MatchSetPoint;

public class PresenterSender {
    private List<Socket> sockets = new ArrayList<Socket>();
	private static final int SERVER_PORT = 6000;

	public PresenterSender() {
	}

    /**
     * Only the players at index 0 and 1 are sent. Serve loss, set and match ball flags, and the
     * last point are grouped in a nested status object, unlike the flat layout LiveScore serves.
     */
    public void sentMatch(Match match) {
		try {
			JSONObject toSend = new JSONObject();
			toSend.put("action", "match");
			JSONArray jsonArrayPlayers = new JSONArray();
			JSONObject player1 = new JSONObject();
			player1.put("name", match.getPlayer(0).getName());
			player1.put("surname", match.getPlayer(0).getSurname());
			player1.put("result", match.getResults(0, match.getBase().getCurrentSet()));
			player1.put("setResult", match.getResult(0));
			jsonArrayPlayers.put(player1);
			JSONObject player2 = new JSONObject();
			player2.put("name", match.getPlayer(1).getName());
			player2.put("surname", match.getPlayer(1).getSurname());
			player2.put("result", match.getResults(1, match.getBase().getCurrentSet()));
			player2.put("setResult", match.getResult(1));
			jsonArrayPlayers.put(player2);
			toSend.put("players", jsonArrayPlayers);
			
			JSONObject serve = new JSONObject();
			serve.put("player", match.servePlayer);
			serve.put("side", match.serveSide);
			toSend.put("serve", serve);

			JSONObject status = new JSONObject();
			status.put("status", match.getBase().getStatus());
			status.put("lostServe", match.lostServe);
			status.put("setBall", match.setBall);
			status.put("matchBall", match.matchBall);
			// With no recorded point, lastPointPlayer falls back to 0 and lastKind to an empty
			// string.
			status.put("lastPointPlayer", match.getLastPoint() != null ? match.getLastPointPlayerIndex() : 0);
			status.put("lastKind", match.getLastPoint() != null ? MatchSetPoint.getKindString(match.getLastPoint().getKind()) : "");
			toSend.put("status", status);
			sent(toSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

    }

    public void sentAction(String text) {
		try {
			JSONObject toSend = new JSONObject();
			toSend.put("action", text);
			sent(toSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

    }

    public void sentActionSpeak(String text, String language) {
		try {
			JSONObject toSend = new JSONObject();
			toSend.put("action", "speak");
			toSend.put("text", text);
			toSend.put("language", language);
			sent(toSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    private void sent(String message){
    	
        String presenterIPs = B5Application.getStringPreference("presenterIPs");
        // split keeps any spaces around commas, so addresses must be stored without them.
        String[] ips = presenterIPs.split(",");  
        for (String ip : ips) {
        	// The threads are neither kept nor joined, so messages to one or several presenters
        	// may arrive in any order.
        	new Thread(new ClientSentThread(ip, message)).start();
		};
    }

	/**
	 * Only sockets gathered by ClientThread are closed here. ClientSentThread closes its own
	 * connection.
	 */
	public void close(){
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
    class ClientSentThread implements Runnable {
        public String ip, msg;
        public ClientSentThread(String ip, String msg){
        	this.ip = ip;
        	this.msg = msg;
        }
        public void run() {
        	Log.d("bde","run");
            try {
                InetAddress serverAddr = InetAddress.getByName(ip);
          
                // One connection per message: connect, send one line, close. println flushes
                // through auto-flush, so the line is sent before close.
                Socket s = new Socket(serverAddr, SERVER_PORT);
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(s.getOutputStream())),
                        true);
                out.println(msg);
            	Log.d("bde","wyslaono "+msg);
                s.close();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    class ClientThread implements Runnable {
        public String ip;
        public ClientThread(String ip){
        	this.ip = ip;
        }
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(ip);
                // The connection stays open in the shared list until close() shuts it.
                sockets.add(new Socket(serverAddr, SERVER_PORT));
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

}
