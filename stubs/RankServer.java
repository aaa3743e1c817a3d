/*
 * Stand-in for the game operator's ranking server, which can't be had: a plain HTTP server on
 * this machine that keeps the uploads in memory. Start it with `java stubs/RankServer.java PORT`
 * and point the game at it with -Drank.url=http://localhost:PORT/rank.
 *
 * Each POST body is "name|score|phone". The reply is "01" for a body not of that form, "03" for
 * the first upload the server has seen, and otherwise "list%line%position": the best five players
 * as name|score pairs joined by '#', a line to scroll, and the uploader's place.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankServer
{
    /** Best score and name for each phone number. */
    private final Map<String, Object[]> players = new LinkedHashMap<>();

    synchronized String upload(String body)
    {
        String[] fields = body.trim().split("\\|", -1);
        int score;
        try
        {
            score = Integer.parseInt(fields[1]);
        }
        catch (RuntimeException e)
        {
            return "01";
        }
        if (fields.length != 3 || fields[0].isEmpty() || fields[2].isEmpty())
        {
            return "01";
        }
        boolean first = players.isEmpty();
        Object[] best = players.get(fields[2]);
        if (best == null || (Integer) best[1] < score)
        {
            players.put(fields[2], new Object[] {fields[0], score});
        }
        if (first)
        {
            return "03";
        }
        List<Object[]> ranking = new ArrayList<>(players.values());
        ranking.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < Math.min(5, ranking.size()); i++)
        {
            list.append(i == 0 ? "" : "#").append(ranking.get(i)[0]).append('|').append(ranking.get(i)[1]);
        }
        int mine = (Integer) players.get(fields[2])[1];
        int position = 1;
        for (Object[] player : ranking)
        {
            if ((Integer) player[1] > mine)
            {
                position++;
            }
        }
        return list + "%players: " + players.size() + "%" + position;
    }

    void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        byte[] reply = upload(body.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        RankServer ranks = new RankServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ranks::handle);
        server.start();
        System.out.println("RankServer listening on localhost:" + port);
    }
}
