/*
 * Stand-in for the component update server that update/UpdateTarget (Updater, xse/RemoteUpdateService)
 * talks to; the server is not in the tree and no registry serves it. A small working replacement on
 * the JDK's com.sun.net.httpserver, bound to 127.0.0.1, serving one directory of Packager output
 * (name_vX_rNNNNN.zip with its .zip.sig). It answers the POSTed
 * <update version="0.5"><component name version revision/>...</update> from the packages the
 * directory holds (each read through its .meta.xml entry), and serves the files by GET.
 * Usage: UpdateServer PORT DIR (port 0 picks a free port; the URL is printed).
 */
package com.lorsalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateServer
{
    private final File dir;
    private final HttpServer server;

    public UpdateServer(int port, File dir) throws IOException
    {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            if ("POST".equals(ex.getRequestMethod()))
                answer(ex);
            else if ("GET".equals(ex.getRequestMethod()))
                serve(ex);
            else
                ex.sendResponseHeaders(405, -1);
        }
        catch (Exception e)
        {
            System.err.println("update server: " + e);
            ex.sendResponseHeaders(500, -1);
        }
        finally
        {
            ex.close();
        }
    }

    /** Answers each requested component with the newest package for its name and version above the revision sent. */
    private void answer(HttpExchange ex) throws Exception
    {
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = out.createElement("update");
        out.appendChild(root);
        NodeList asked = null;
        try
        {
            asked = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody())
                .getElementsByTagName("component");
            root.setAttribute("status", "0");
        }
        catch (Exception e)
        {
            root.setAttribute("status", "-1");
            root.setAttribute("message", "bad request: " + e.getMessage());
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        for (int i = 0; asked != null && i < asked.getLength(); i++)
        {
            Element c = (Element) asked.item(i);
            String name = c.getAttribute("name"), version = c.getAttribute("version");
            Element a = out.createElement("component");
            a.setAttribute("name", name);
            a.setAttribute("version", version);
            String[] best = newest(name, version, c.getAttribute("revision"));
            a.setAttribute("status", best == null ? "0" : "1");
            if (best != null)
            {
                File pkg = new File(dir, best[0]);
                a.setAttribute("revision", best[1]);
                a.setAttribute("pkg_url", base + pkg.getName());
                a.setAttribute("sig_url", base + pkg.getName() + ".sig");
                a.setAttribute("size", Long.toString(pkg.length()));
            }
            root.appendChild(a);
            System.err.println("POST " + name + " " + version + " r" + c.getAttribute("revision")
                               + (best == null ? ": up to date" : ": offers " + best[0]));
        }
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(text));
        byte[] body = text.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** The signed package of this name and version with the highest revision above after (compared as UpdateTarget does), as {file name, revision}, or null. */
    private String[] newest(String name, String version, String after)
    {
        String[] best = null;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            File f = files[i];
            if (!f.getName().endsWith(".zip") || !new File(dir, f.getName() + ".sig").isFile())
                continue;
            try (ZipFile zip = new ZipFile(f))
            {
                ZipEntry meta = zip.getEntry(".meta.xml");
                if (meta == null)
                    continue;
                Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(meta)).getDocumentElement();
                String revision = m.getAttribute("revision");
                if (name.equals(m.getAttribute("name")) && version.equals(m.getAttribute("version"))
                    && revision.compareTo(after) > 0 && (best == null || revision.compareTo(best[1]) > 0))
                    best = new String[] {f.getName(), revision};
            }
            catch (Exception e)
            {
                System.err.println("update server: skipping " + f + ": " + e);
            }
        }
        return best;
    }

    /** Sends a file of the directory named by the last part of the path. */
    private void serve(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        File f = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        System.err.println("GET " + path + (f.isFile() ? "" : ": not found"));
        if (!f.isFile())
        {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody())
        {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2 || !new File(args[1]).isDirectory())
        {
            System.err.println("usage: UpdateServer PORT DIR   (DIR holds Packager output; port 0 picks one)");
            System.exit(1);
        }
        UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on http://127.0.0.1:" + s.getPort() + "/ serving " + args[1]);
    }
}
