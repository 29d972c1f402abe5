/*
 * Stand-in for the FTP server the app's comments and statistics use (util/CommentInfo, util/StatisticsInfo):
 * Apache FtpServer on 127.0.0.1:21, user FTP_USER / FTP_PASSWORD with write permission, home target/lan/ftp.
 * At each start the home is made afresh from stubs/ftp (comment/1.txt, a full page, and comment/2.txt, the
 * newest) plus an empty statistics/. Every command received is printed, one a line.
 *
 * Run from the project root with the test class path:
 *   java -cp "$(cat target/lan/test.cp)" stubs/FtpStandIn.java
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {
	public static void main(String[] args) throws Exception {
		Path home = Path.of("target/lan/ftp").toAbsolutePath(), seed = Path.of("stubs/ftp");
		if (Files.exists(home)) {
			try (Stream<Path> old = Files.walk(home)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(home.resolve("statistics"));
		try (Stream<Path> files = Files.walk(seed)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(seed.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}

		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		server.addListener("default", listener.createListener());

		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		server.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		server.getUserManager().save(user);

		server.setFtplets(Map.of("log", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				System.out.println(request.getRequestLine());
				return FtpletResult.DEFAULT;
			}
		}));
		server.createServer().start();
		System.out.println("FtpStandIn: listening on 127.0.0.1:21, home " + home);
	}
}
