import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the ranking server. upload posts "name|score|phone" on a thread of its own; response
 * stays null until the reply arrives, then holds its text, or "~" when the server can't be
 * reached or fails. The server's address is the system property rank.url.
 */
class RankData implements Runnable
{
    String response;
    private String request;

    public void upload(String data)
    {
        request = data;
        response = null;
        new Thread(this).start();
    }

    public void run()
    {
        HttpConnection connection = null;
        try
        {
            String url = System.getProperty("rank.url");
            connection = (HttpConnection) Connector.open(url == null ? "http://localhost:8080/rank" : url);
            connection.setRequestMethod(HttpConnection.POST);
            byte[] body = request.getBytes("UTF-8");
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                response = "~";
                return;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                reply.write(b);
            }
            in.close();
            response = new String(reply.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            response = "~";
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
