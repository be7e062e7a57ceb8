/*
 * Runs a small HTTP/1.0 server on port 6080 that answers each connection with a JSON snapshot of
 * either the device or the current match. The constructor opens the listening socket and starts
 * one background thread. setMatch and setAction change what later replies contain, and the thread
 * reads those fields without locking. Connections are served one at a time: headers are read up to
 * the blank line, the request path picks the reply shape, and the socket is closed after one
 * response.
 */
package pl.Bo5.communication;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.B5Application;
import pl.Bo5.model.Match;
import pl.Bo5.model.base.Court;
import pl.Bo5.model.base.Player;
import pl.Bo5.model.base.Team;

public class LiveScore {
	private  ServerSocket serverSocket;
    Thread serverThread = null;
    /**
     * Fixed listening port. If the port cannot be bound, socketStart prints the exception and
     * starts no thread.
     */
    static final int SERVERPORT = 6080;
    private Match match;
    /**
     * Empty by default, so until setAction is called any non-info request gets only {"action":""}.
     */
    private String action = "";
	private B5Application app;

    public LiveScore(B5Application app) {
    	this.socketStart();
    	this.app = app;
    }

    public void setAction(String action){
    	this.action = action;
    }

    public void setMatch(Match match){
    	this.match = match;
    }

    /**
     * Returns false when no socket was ever opened (for example, the bind failed) and after the
     * socket is closed. The serving loop uses the same test to stop.
     */
    public Boolean socketAlive(){
    	return (serverSocket != null && !serverSocket.isClosed());
    }
    
    public void socketStart(){
        try {
            serverSocket = new ServerSocket(SERVERPORT);
            // The thread is created only after the bind succeeds, because both steps share one try
            // block.
            serverThread = new Thread(new serverThread());
            serverThread.start();
          } catch (IOException e) {
            e.printStackTrace();
          }  	
    }

    class serverThread implements Runnable {
    	public serverThread() {    		
    	}
    	public void run() {
            // accept blocks, so closing the socket from another thread ends this loop. accept then
            // throws, the exception is printed, and the loop test sees the socket is closed.
            while (!Thread.currentThread().isInterrupted() && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();                    
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
                    String inputLine, req = "", link = "";
                    // Read request headers up to the blank line
                    while ((inputLine = in.readLine()) != null) {
		        	// Only the club server's own pages may read the reply from a browser.
		        	if (inputLine.contains("Origin: ") && B5Application.getServerUrl().startsWith(inputLine.substring("Origin: ".length()) + "/")) {
		        		// req holds an origin only when the server URL begins with that origin
		        		// plus a slash. Otherwise it stays empty and the Allow-Origin header below
		        		// carries no origin.
		        		req = inputLine.substring("Origin: ".length()); 
		        	}
		        	// These checks run on every header line, and a later match overwrites link. A
		        	// path matching none of them leaves link empty, which falls through to the
		        	// action-based reply.
		        	if (inputLine.contains("GET /points")){
						link = "addPoints";
					}
		        	if (inputLine.contains("GET /info")){
						link = "info";
					}
		        	if (inputLine.contains("GET /match")){
						link = "match";
					}
		        	// Any header line containing this marker sets the shared application flag.
		        	// Nothing here resets it.
		        	if (inputLine.contains("fromSocket")){
		        		Log.e("bo5", inputLine);
		        		B5Application.socket = 1;
		        	}
		        	// The blank line ends the headers. Any request body is left unread.
		        	if (inputLine.isEmpty()) {
		        		break;
		        	}
		        }
                    PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())),
                    true);
                    try {
						JSONObject toSend = new JSONObject();
						// Info replies describe the device, the session and the last chosen court,
						// and they never depend on action.
						if (link.equals("info")){
							if (match != null) {
								toSend.put("match_id", match.getBase().getExternal_id());
							}
							toSend.put("ip", Utils.getIPAddress(true));
							toSend.put("v", B5Application.version);
							toSend.put("lang", B5Application.lang);
							toSend.put("battery", Utils.getBatteryLevel(app));
							toSend.put("login", app.session.getLogin());
							toSend.put("club_id", B5Application.getStringPreference("clubId"));
						    // A value of zero or below means no court was stored, so all court
						    // fields are left out.
						    int court_id = B5Application.getIntPreference("lastCourt");
						    if ( court_id > 0 ) {
						    	toSend.put("court_id", court_id);
								Court c = app.db.getCourt(court_id, "external_id");
								if (c != null){
									toSend.put("court_name", c.getFullName());
								}
						    }

						} else if (action.contains("match")){
							toSend.put("action", "match");
							toSend.put("match_id", match.getBase().getExternal_id());
							JSONArray jsonArrayPlayers = new JSONArray();
							JSONObject player1 = new JSONObject();
							JSONObject player2 = new JSONObject();
							// The /match path skips ids, names and teams and sends only scores,
							// serve and status. All other paths include the identities.
							if (!link.equals("match")) {
		                        if (match.getBase().isDebel()) {
		                        	String p1i = "", p1n = "", p1s = "", p2n = "", p2s = "", p2i = "";
		                        	// Each side's two members are joined with " / ", so names A
		                        	// and B give "A / B". The id comes only from the first member
		                        	// that passes the range check.
		                        	for (int p = 0; p < 2; p++){
		                        		Player _p1 = match.getPlayerById(match.getBase().getPlayerByTeamIndexAndIndex(0, p)); 
		                        		Player _p2 = match.getPlayerById(match.getBase().getPlayerByTeamIndexAndIndex(1, p));
		                        		// Skip players whose external id falls in the reserved range 30..99
		                        		if (_p1 != null &&  (_p1.getExternal_id() < 30L || _p1.getExternal_id() >= 100L) &&
		                        			_p2 != null &&  (_p2.getExternal_id() < 30L || _p2.getExternal_id() >= 100L)	)

		                        		{
			                        		// The separator is added only once a name has already
			                        		// been appended, so the ids are set on the first
			                        		// included member.
			                        		if (p1n.length() > 0){
				                        		p1n += " / ";
				                        		p1s += " / ";
				                        		p2n += " / ";
				                        		p2s += " / ";
			                        		} else {
			                        			p1i = _p1.getExternal_id()+"";
			                        			p2i = _p2.getExternal_id()+"";
			                        		}
				                        	// A getter that throws leaves the strings partly built
				                        	// instead of aborting the reply.
				                        	try {
				                        		p1n += _p1.getName();
				                        		p1s += _p1.getSurname();
				                        		p2n += _p2.getName();
				                        		p2s += _p2.getSurname();
				                        	} catch (Exception e){}
		                        		}

		                        	}
		                        	player1.put("id", p1i);
		            				player1.put("name", p1n);
		            				player1.put("surname", p1s);
		                        	player2.put("id", p2i);
		                        	player2.put("name", p2n);
		                        	player2.put("surname", p2s);

		            				// Teams are looked up from the first player slot of each side
		            				// only.
		            				Team t1 = match.getTeamByPlayer(match.getBase().getPlayerByTeamIndexAndIndex(0, 0));
		            				if (t1 != null) player1.put("team", t1.getName());
		
		            				Team t2 = match.getTeamByPlayer(match.getBase().getPlayerByTeamIndexAndIndex(1, 0));
		            				if (t2 != null) player2.put("team", t2.getName());
		                        } else {
									player1.put("id", match.getPlayer(0).getExternal_id());
									player1.put("name", match.getPlayer(0).getName());
									player1.put("surname", match.getPlayer(0).getSurname());
									player2.put("id", match.getPlayer(1).getExternal_id());
									player2.put("name", match.getPlayer(1).getName());
									player2.put("surname", match.getPlayer(1).getSurname());
		
									// When there is no team at this index, the player's country is
									// sent under "team" instead.
									Team t1 = match.getTeamByIndex(0);
									if (t1 != null) player1.put("team", t1.getName());
									else player1.put("team", match.getPlayer(0).getCountry());
		
									Team t2 = match.getTeamByIndex(1);
									if (t2 != null) player2.put("team", t2.getName());
									else player2.put("team", match.getPlayer(1).getCountry());
		                        }
							}
							// Outside STATUS_DURING the current-set score is sent as 0, while
							// setResult still comes from getResult.
							if (match.getBase().getStatus() == pl.Bo5.model.base.Match.STATUS_DURING){
								player1.put("result", match.getResults(0, match.getBase().getCurrentSet()));
							} else {
								player1.put("result", 0);
							}
							player1.put("setResult", match.getResult(0));
							jsonArrayPlayers.put(player1);
							if (match.getBase().getStatus() == pl.Bo5.model.base.Match.STATUS_DURING){
								player2.put("result", match.getResults(1, match.getBase().getCurrentSet()));
							} else {
								player2.put("result", 0);
							}
							player2.put("setResult", match.getResult(1));
							jsonArrayPlayers.put(player2);

							toSend.put("players", jsonArrayPlayers);
					        JSONObject serve = new JSONObject();
					        serve.put("player", match.servePlayer);
					        serve.put("side", match.serveSide);
					        serve.put("lost", match.lostServe);
					        toSend.put("serve", serve);
					        toSend.put("status", match.getBase().getStatus());
							// The start time is sent only on non-/match paths, and only when one
							// is set.
							if (!link.equals("match") && match.getBase().getStart() != null ){
					        	toSend.put("start", match.getBase().getStart().toString());
							}				        

					        if (link.equals("addPoints")){
						        JSONArray points = new JSONArray();
						        JSONArray p1 = new JSONArray();
						        JSONArray p2 = new JSONArray();
						        // The bound is inclusive, so each player gets getMaxSets() + 1
						        // entries: a maximum of 5 gives 6 entries, for sets 0 to 5.
						        for (int s = 0; s <= match.getMaxSets(); s++){
						        	p1.put(match.getResults(0, s));
						        	p2.put(match.getResults(1, s));
						        }
						        points.put(p1);
						        points.put(p2);
						        toSend.put("points", points);
					        }
						} else {					
							toSend.put("action", action);	
						}
						// The headers are written without flushing. The auto-flush PrintWriter
						// flushes only on println, so the headers and the JSON body go out
						// together.
						out.write("HTTP/1.0 200 OK\r\n");
						out.write("Access-Control-Allow-Origin: "+req+"\r\n");
						out.write("Access-Control-Allow-Credentials: true\r\n");
						out.write("Access-Control-Expose-Headers: Bo5.pl\r\n");
					    out.write("Content-Type: text/html; charset=utf-8\r\n");
                        out.write("\r\n");
                    	out.println(toSend.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
