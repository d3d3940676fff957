import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RPCServer1{
    //TCP socket server，端口取自环境变量PORT
    private static final int PORT1 = 9527;
    static String PORT_s = System.getenv("PORT");
    /**
     * Parsed when the class loads; if PORT is unset, getenv gives null and parseInt throws, so the
     * class fails before main runs.
     */
    static int PORT = Integer.parseInt(PORT_s);
    /**
     * Keys are stored with their double quotes, e.g. POST body {"a":1} stores key "a" with the
     * quotes and value 1; only the accept loop's single thread reads or writes it.
     */
    private static Map<String,String> mp = new HashMap<>();
    /**
     * The leading CRLF keeps the match on a header line rather than the request line, and the
     * nine-digit cap keeps parseInt within int range.
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)\r\nContent-Length:[ \t]*(\\d{1,9})");
    /**
     * 服务端创建ServerSocket，循环调用accept等待客户端连接
     */
    public static void main(String []args) throws IOException{
        try {
            String IP_address = "127.0.0.1";
            InetAddress ip = InetAddress.getByName(IP_address);
            // Backlog of 1: while one client is served, at most one more waits in the queue.
            int queue = 1;
            ServerSocket serverSocket = new ServerSocket(PORT,queue,ip);
            System.out.println("Server started on port "+PORT);
            int cnt = 0;
            while(true) {
                //accept返回即表示服务器与客户端获得了连接
                Socket client = serverSocket.accept();
                System.out.println("Client connected to port "+PORT);
                //处理这次连接
                // An I/O error ends only this connection, and the socket is closed either way.
                try {
                    handleRequest(client,cnt,mp,PORT);
                }catch(IOException e) {
                    e.printStackTrace();
                }finally {
                    client.close();
                }
                System.out.println("Client disconnected from port "+PORT);
                cnt += 1;
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }
    private static void startServer(int port,Map<String,String> mp){
        try {
            String IP_address = "127.0.0.1";
            InetAddress ip = InetAddress.getByName(IP_address);
            int queue = 1;
            ServerSocket serverSocket = new ServerSocket(port,queue,ip);
            System.out.println("Server started on port "+port);
            int cnt = 0;
            while(true) {
                //accept返回即表示服务器与客户端获得了连接
                Socket client = serverSocket.accept();
                System.out.println("Client connected to port "+port);
                //处理这次连接
                // An I/O error ends only this connection, and the socket is closed either way.
                try {
                    handleRequest(client,cnt,mp,port);
                }catch(IOException e) {
                    e.printStackTrace();
                }finally {
                    client.close();
                }
                System.out.println("Client disconnected from port "+port);
                cnt += 1;
            }
        }catch(IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Request handler: reads the full request, branches on its leading method word, and writes a
     * raw HTTP response; returning early without writing leaves the client with no reply once main
     * closes the socket.
     */
    private static void handleRequest(Socket client,int cnt,Map<String,String> mp,int port) throws IOException{
        //向客户端传输信息
        OutputStream os = client.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os,"UTF-8");
        // Autoflush is on, so each println is sent at once.
        PrintWriter pw = new PrintWriter(osw,true);
        //接受来自客户端的信息
        InputStream is = client.getInputStream();
        byte []bytes = new byte[1024];
        StringBuilder sb = new StringBuilder();
        int len;
        // Reads until the blank line after the headers and then Content-Length bytes of body have
        // come, however the request is split into packets.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while((len = is.read(bytes))!=-1) {
            received.write(bytes,0,len);
            // ISO-8859-1 maps each byte to one char, so string indices equal byte counts; e.g.
            // CRLFCRLF at index 56 with Content-Length 10 needs 56+4+10 = 70 bytes received.
            String head = received.toString("ISO-8859-1");
            int headEnd = head.indexOf("\r\n\r\n");
            if(headEnd == -1) {
                // Headers are incomplete, so more bytes are read.
                continue;
            }
            Matcher contentLength = CONTENT_LENGTH.matcher(head.substring(0,headEnd));
            // No Content-Length, as for GET and DELETE, means the request ends right after the
            // headers.
            int bodyLength = contentLength.find() ? Integer.parseInt(contentLength.group(1)) : 0;
            if(received.size() >= headEnd+4+bodyLength) {
                break;
            }
        }
        // The bytes are decoded again as UTF-8 here so that non-ASCII keys and values come out
        // right.
        sb.append(received.toString("UTF-8"));
        System.out.println("Received message from client: "+sb);
        String request = sb.toString();
        if(request == null) {
            return;
        }
        else if(request.startsWith("GET")) {
            System.out.println("Accept a GET request");
            // "GET /name HTTP/1.1" splits into three parts; the second is "/name", and dropping
            // its slash leaves "name".
            String []requestBuffer = request.split(" ");
            if(requestBuffer.length < 2 || requestBuffer[1].isEmpty()) {
                System.out.println("Accept an error request");
                return;
            }
            String requestName = requestBuffer[1].substring(1);
            System.out.println(requestName);
            // Found locally: the reply body is {"name":value}, the value written out exactly as it
            // was stored.
            if(mp.containsKey("\""+requestName+"\"")) {
                requestName = "\""+requestName+"\"";
                String response = "HTTP/1.1 200 OK\r\n"+
                                "Content-Type: application/json; charset=UTF-8\r\n"+
                                "\r\n"+"{"+
                                requestName+":"+mp.get(requestName)+"}";
                System.out.println(response);
                pw.println(response);
                pw.flush();
            }
            else if(!requestName.contains("___")) {
                System.out.println("another request:"+requestName);
                String news = getNews(requestName,port);
                pw.println(news);
            }
            else{
                // Drops the last three characters, the marker added by getNews, e.g. "a___"
                // becomes "a".
                requestName = requestName.substring(0,requestName.length()-3);
                System.out.println("second find mp:"+requestName);
                if(mp.containsKey("\""+requestName+"\"")) {
                    String response = "HTTP/1.1 200 OK\r\n"+
                            "Content-Type: application/json; charset=UTF-8\r\n"+
                            "\r\n"+"{"+
                            "\""+requestName+"\""+":"+mp.get("\""+requestName+"\"")+"}";
                    pw.println(response);
                }else{
                    // A forwarded miss answers 404, which makes the asking node move on to its
                    // next peer.
                    pw.println("HTTP/1.1 404 Not Found\r\n");
                }
            }
        }else if(request.startsWith("POST")) {
            System.out.println("Accept a POST request");
            // For body {"k":"v"}, the text after the first "{" and before the next "}" is "k":"v"
            // with its quotes, so nested braces in a value cut the value short.
            String []requestBuffer = request.split("\\{");
            if(requestBuffer.length < 2) {
                System.out.println("Accept an error request");
                return;
            }
            requestBuffer = requestBuffer[1].split("}");
            if(requestBuffer.length < 1) {
                System.out.println("Accept an error request");
                return;
            }
            // The key ends at the first ':', and the value is all the rest, colons included.
            String []requestKeyValue = requestBuffer[0].split(":",2);
            // A key shorter than two characters would make the quote-stripping substring below
            // throw.
            if(requestKeyValue.length < 2 || requestKeyValue[0].length() < 2) {
                System.out.println("Accept an error request");
                return;
            }
            String requestKey = requestKeyValue[0];
            // Removes the first and last characters, normally the key's quotes; the quotes are put
            // back when the key is stored.
            requestKey = requestKey.substring(1,requestKey.length()-1);
            // The value keeps its quotes, so a later GET returns {"k":"v"} unchanged.
            String requestValue = requestKeyValue[1];
            System.out.println(requestKey +" "+requestValue);
            // A second POST with the same key overwrites the first value.
            mp.put("\""+requestKey+"\"",requestValue);
            pw.println("HTTP/1.1 200 OK");//消息头
            pw.println("Content-Type: text/plain");//正文类型
            pw.println();//换一行表示结束发送消息头
            pw.println("complete");//给客户端发送正文
        }else if(request.startsWith("DELETE")){
            System.out.println("Accept a DELETE request");
            // "DELETE /name HTTP/1.1" yields "/name", and that becomes the quoted key "name" in
            // the same way as for GET.
            String []requestBuffer = request.split(" ");
            if(requestBuffer.length < 2 || requestBuffer[1].trim().isEmpty()) {
                System.out.println("Accept an error request");
                return;
            }
            String requestName = requestBuffer[1].trim();
            requestName = requestName.substring(1);
            requestName = "\""+requestName+"\"";
            System.out.println(requestName);
            // The body is "1" if the key existed and "0" if not, so the check has to come before
            // the removal.
            if(mp.containsKey(requestName)) {
                pw.println("HTTP/1.1 200 OK");//消息头
                pw.println("Content-Type: text/plain");//正文类型
                pw.println();//换一行表示结束发送消息头
                pw.println("1");//给客户端发送正文
            }else{
                pw.println("HTTP/1.1 200 OK");//消息头
                pw.println("Content-Type: text/plain");//正文类型
                pw.println();//换一行表示结束发送消息头
                pw.println("0");//给客户端发送正文
            }
            // Removing a missing key does nothing.
            mp.remove(requestName);
        } else{
            // An empty request, from a client that closed without sending, also ends here with no
            // reply.
            System.out.println("Accept an error request");
        }
    }
    // 返回结果 HTTP/1.1 200 OK
    // Content-Type: application/json; charset=UTF-8
    
    // {"title":"A Seven-letter word"}
    private static String getNews(String name,int port){
        // Asks each peer on ports 9527 to 9529 in turn, skipping this node's own port, and returns
        // the body from the first one that answers 200 under this node's own 200 header; e.g. on
        // 9528 it tries 9527, then 9529.
        try{
            System.out.println("getNews:"+name);
            for(int peerPort = PORT1;peerPort<=9529;peerPort++){
                if(port == peerPort) continue;
                // The "___" suffix marks the request as forwarded, so the peer looks only in its
                // own map.
                URL url = new URL("http://127.0.0.1:"+peerPort+"/"+name+"___");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // A peer busy with its own lookup may be waiting on this node, so each wait is
                // bounded.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);
                // A peer that isn't listening or doesn't answer in time throws here, and is passed
                // over like a peer without the key.
                int responseCode;
                try{
                    responseCode = connection.getResponseCode();
                }catch (IOException e) {
                    continue;
                }
                // 该节点没有此key，继续询问下一个节点
                if (responseCode != 200) {
                    // The next peer is tried after a 404 or any other non-200 status.
                    connection.disconnect();
                    continue;
                }
                //读取其他节点返回的信息
                InputStream is2 = connection.getInputStream();
                byte []bytes2 = new byte[1024];
                StringBuilder sb2 = new StringBuilder();
                int len2;
                // The peer's whole body is relayed to the client.
                ByteArrayOutputStream received2 = new ByteArrayOutputStream();
                // Reads until the peer closes the stream; the peer's body already has the
                // {"key":value} form.
                while((len2 = is2.read(bytes2))!=-1) {
                    received2.write(bytes2,0,len2);
                }
                sb2.append(received2.toString("UTF-8"));
                System.out.println("Received message from client: "+sb2);
                System.out.println("Response Code: " + responseCode);
                System.out.println("Response Body: " + sb2);
                // 关闭连接
                connection.disconnect();
                if (responseCode == 200) {
                    System.out.println("getnews:" + sb2);
                    return "HTTP/1.1 200 OK\r\n"+
                    "Content-Type: application/json; charset=UTF-8\r\n"+"\r\n"+sb2;
                }
            }
            // No peer had the key.
            return "HTTP/1.1 404 Not Found\r\n";
        }catch (Exception e) {
            // Any other failure, such as an error while reading a peer's body, also ends in a 404
            // and skips the remaining peers.
            System.out.println("404 not foundddd");
        }
        return "HTTP/1.1 404 Not Found\r\n";
    }
}
