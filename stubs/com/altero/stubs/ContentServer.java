package com.altero.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Stand-in for the publisher's content server (the timelines feed, edition asset lists, pages):
 * serves the files of a folder (default stubs/content) on localhost:8765 over http and on
 * localhost:8443 (the stock config's liveDomain) over https for the README start command, with an
 * ETag so that unchanged files answer 304; requests under /auth/ and /voucher/ go to
 * AuthServerStub. The https certificate, for localhost, is the self-signed one in
 * stubs/localhost.p12 (password "localhost"), which the tests' JVM trusts (pom.xml).
 * Run: ContentServer [folder] [port] [https port].
 */
public class ContentServer
{
	private static final String DEFAULT_ROOT = "stubs/content";
	private static final String KEY_STORE = "stubs/localhost.p12";

	private final NanoHTTPD server;
	private final NanoHTTPD secureServer;

	private ContentServer(File root, int port, int securePort) throws IOException
	{
		server = listener(root, port);
		secureServer = listener(root, securePort);
		try (FileInputStream in = new FileInputStream(KEY_STORE))
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, "localhost".toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, "localhost".toCharArray());
			secureServer.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagers), null);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot load " + KEY_STORE, e);
		}
	}

	private static NanoHTTPD listener(File root, int port)
	{
		return new NanoHTTPD("localhost", port)
		{
			@Override
			public Response serve(IHTTPSession session)
			{
				return ContentServer.serve(root, session);
			}
		};
	}

	/** Starts both listeners for stubs/content (relative to the working folder) on daemon threads. */
	public static ContentServer start(int port, int securePort) throws IOException
	{
		ContentServer contentServer = new ContentServer(new File(DEFAULT_ROOT), port, securePort);
		contentServer.server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		contentServer.secureServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		return contentServer;
	}

	public static void main(String[] args) throws IOException
	{
		File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
		ContentServer contentServer = new ContentServer(root, args.length > 1 ? Integer.parseInt(args[1]) : 8765,
				args.length > 2 ? Integer.parseInt(args[2]) : 8443);
		contentServer.server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		contentServer.secureServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("Content server: http://localhost:" + contentServer.server.getListeningPort()
				+ " and https://localhost:" + contentServer.secureServer.getListeningPort() + " serving " + root);
	}

	private static Response serve(File root, IHTTPSession session)
	{
		if (session.getUri().startsWith("/auth/") || session.getUri().startsWith("/voucher/"))
		{
			return AuthServerStub.serve(session);
		}
		try
		{
			File file = new File(root, session.getUri()).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator))
			{
				String etag = "\"" + file.lastModified() + "-" + file.length() + "\"";
				Response response = etag.equals(session.getHeaders().get("if-none-match"))
						? NanoHTTPD.newFixedLengthResponse(Status.NOT_MODIFIED, NanoHTTPD.MIME_PLAINTEXT, "")
						: NanoHTTPD.newFixedLengthResponse(Status.OK,
								file.getName().endsWith(".json") ? "application/json" : NanoHTTPD.getMimeTypeForFile(file.getName()),
								new FileInputStream(file), file.length());
				response.addHeader("ETag", etag);
				return response;
			}
		}
		catch (IOException e)
		{
			return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
		}
		return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
	}
}
