/*
 * Tests a three-node cache by starting each node as its own JVM process before every test and
 * stopping them all after it. Tests send hand-built HTTP/1.1 requests over raw sockets and check
 * the status line and the last line of the reply. Every reply is read until the node closes the
 * connection, so each test depends on the node closing after it answers. A test may stop a node
 * itself, provided it first takes that node out of the shared map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the three nodes of a cache on ports 9527 to 9529 as separate processes of the built
 * classes, and talks to them over 127.0.0.1 with raw HTTP requests, as curl would.
 */
class RPCServer1Test{
    /**
     * Maps each port to its node process; stopNodes stops only the processes still in this map.
     */
    private final Map<Integer,Process> nodes = new HashMap<>();

    @BeforeEach
    void startNodes() throws Exception{
        for(int port = 9527;port<=9529;port++){
            // Runs the same java binary as the tests, with target/classes as the class path, so
            // the classes must already be compiled.
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
                    "-cp","target/classes","RPCServer1");
            pb.environment().put("PORT",String.valueOf(port));
            pb.redirectErrorStream(true);
            // Appending lets one log per port collect output from every test, and stderr is merged
            // into it.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/node-"+port+".log")));
            nodes.put(port,pb.start());
        }
        // Waiting starts only after all three processes are launched, so the nodes boot in
        // parallel.
        for(int port : nodes.keySet()){
            waitUntilListening(port);
        }
    }

    @AfterEach
    void stopNodes() throws InterruptedException{
        for(Process node : nodes.values()){
            node.destroy();
            node.waitFor();
        }
    }

    private static void waitUntilListening(int port) throws InterruptedException{
        // Makes 200 attempts with a 50 ms pause after each failure, giving a node about ten
        // seconds to start listening.
        for(int i = 0;i<200;i++){
            // A successful connect is the only readiness signal, and the probe socket closes at
            // once.
            try(Socket socket = new Socket("127.0.0.1",port)){
                return;
            }catch(IOException e){
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("node on port "+port+" did not start");
    }

    /** Sends one request and returns the whole reply, read until the node closes the connection. */
    private static String send(int port,String method,String path,String body) throws IOException{
        // Content-Length counts UTF-8 bytes, not characters; each Chinese character in the first
        // test adds three bytes.
        byte []data = body.getBytes(StandardCharsets.UTF_8);
        String request = method+" "+path+" HTTP/1.1\r\nHost: 127.0.0.1:"+port+"\r\n"+
                "Content-Length: "+data.length+"\r\n\r\n"+body;
        try(Socket socket = new Socket("127.0.0.1",port)){
            // A node that never replies or closes the connection fails the test after ten seconds
            // instead of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
        }
    }

    /** The last line of a reply, which is its body. */
    private static String body(String reply){
        String trimmed = reply.trim();
        // Without a newline, lastIndexOf gives -1, so the whole trimmed reply is returned; an
        // empty reply gives "".
        return trimmed.substring(trimmed.lastIndexOf('\n')+1);
    }

    private static void assertStored(int port,String json) throws IOException{
        String reply = send(port,"POST","/",json);
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"),reply);
        assertEquals("complete",body(reply));
    }

    private static void assertFound(int port,String key,String json) throws IOException{
        String reply = send(port,"GET","/"+key,"");
        assertTrue(reply.startsWith("HTTP/1.1 200 OK"),reply);
        assertEquals(json,body(reply));
    }

    @Test
    void postThenGetFromSameNode() throws IOException{
        assertStored(9527,"{\"myname\": \"电子科技大学@2023\"}");
        assertFound(9527,"myname","{\"myname\": \"电子科技大学@2023\"}");
    }

    @Test
    void getFromAnotherNodeAsksItsPeers() throws IOException{
        // 9527 asks 9528 first, which lacks the key, then 9529, which holds it.
        assertStored(9529,"{\"title\":\"x\"}");
        assertFound(9527,"title","{\"title\":\"x\"}");
    }

    @Test
    void nodesAskingEachOtherAtOnceBothFindTheKey() throws IOException{
        // 9527 and 9528 each lack the key and ask the other first, while the other is busy asking.
        assertStored(9529,"{\"title\":\"x\"}");
        // Both requests are written before either reply is read, so both nodes handle a lookup at
        // the same moment.
        try(Socket first = new Socket("127.0.0.1",9527);Socket second = new Socket("127.0.0.1",9528)){
            for(Socket socket : List.of(first,second)){
                socket.setSoTimeout(10000);
                socket.getOutputStream().write("GET /title HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
            for(Socket socket : List.of(first,second)){
                String reply = new String(socket.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
                assertEquals("{\"title\":\"x\"}",body(reply));
            }
        }
    }

    @Test
    void requestInTwoPacketsAndValueOverOneBufferAreReadWhole() throws Exception{
        // The body is 1511 bytes: 1500 letters plus 11 characters of JSON around them.
        String json = "{\"long\":\""+"y".repeat(1500)+"\"}";
        assertStored(9529,json);
        assertFound(9527,"long",json);
        try(Socket socket = new Socket("127.0.0.1",9528)){
            socket.setSoTimeout(10000);
            // The 13 in Content-Length is exactly the byte length of {"split":"z"}, which is
            // written later.
            socket.getOutputStream().write("POST / HTTP/1.1\r\nContent-Length: 13\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // The pause makes the headers and the body arrive as separate writes.
            Thread.sleep(300);
            socket.getOutputStream().write("{\"split\":\"z\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals("complete",body(new String(socket.getInputStream().readAllBytes(),StandardCharsets.UTF_8)));
        }
    }

    @Test
    void deleteAnswersOneThenZeroAndNoNodeHoldsTheKeyAfter() throws IOException{
        assertStored(9527,"{\"title\":\"x\"}");
        assertEquals("1",body(send(9527,"DELETE","/title","")));
        assertEquals("0",body(send(9527,"DELETE","/title","")));
        assertTrue(send(9527,"GET","/title","").startsWith("HTTP/1.1 404 Not Found"));
    }

    @Test
    void postWithoutJsonOrResetConnectionLeavesNodeGoingOn() throws IOException{
        // The node is expected to close the connection without writing any reply.
        assertEquals("",send(9528,"POST","/","no json"));
        try(Socket socket = new Socket("127.0.0.1",9528)){
            // Closing with a zero linger resets the connection, so the node's read fails.
            socket.setSoLinger(true,0);
        }
        assertStored(9528,"{\"title\":\"x\"}");
    }

    @Test
    void valueHoldingColonsIsReadBackWhole() throws IOException{
        assertStored(9528,"{\"url\":\"http://x.org:80/a\"}");
        assertFound(9528,"url","{\"url\":\"http://x.org:80/a\"}");
    }

    @Test
    void peerThatIsDownIsPassedOver() throws Exception{
        // Removing the entry keeps stopNodes from destroying and waiting on this process a second
        // time.
        Process first = nodes.remove(9527);
        first.destroy();
        first.waitFor();
        assertStored(9529,"{\"k\":\"v\"}");
        assertFound(9528,"k","{\"k\":\"v\"}");
    }

    @Test
    void methodIsTakenFromTheRequestLineOnly() throws IOException{
        // The key and value contain method names, so a node that looks for them anywhere in the
        // request would choose the wrong method.
        assertStored(9529,"{\"GETTER\":\"POST it\"}");
        assertFound(9529,"GETTER","{\"GETTER\":\"POST it\"}");
        assertEquals("1",body(send(9529,"DELETE","/GETTER","")));
    }
}
