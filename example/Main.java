/*
 * Reads standard input line by line until end of stream. For each line a new LineHandler trims and
 * lower-cases it, prints it from a separate thread named echo, then inserts it into an in-memory
 * H2 table and prints the row count. One LineStore, and with it one connection and one table, is
 * shared by all lines, so the printed count grows by one per line.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A small program to trace: each line read from standard input is cleaned, stored and counted
 * through JDBC, and echoed from another thread.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		LineStore store = new LineStore(DriverManager.getConnection("jdbc:h2:mem:example"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// readLine gives null at end of input, which ends the loop; an empty line is still stored
		// as an empty string.
		while((line = in.readLine()) != null) {
			new LineHandler(store).handle(line);
		}
	}
}

class LineHandler {

	private LineStore store;

	LineHandler(LineStore store) {
		this.store = store;
	}

	void handle(String line) throws Exception {
		final String text = clean(line);
		// text is final so that the anonymous Runnable can capture it.
		Thread echo = new Thread(new Runnable() {
			public void run() {
				new Echo().print(text);
			}
		}, "echo");
		echo.start();
		// Joining before the save makes the echo for a line print before that line's count.
		echo.join();
		System.out.println("lines stored: " + store.save(text));
	}

	String clean(String line) {
		return line.trim().toLowerCase();
	}
}

class Echo {

	void print(String text) {
		System.out.println("echo: " + text);
	}
}

class LineStore {

	private Connection connection;

	LineStore(Connection connection) throws Exception {
		this.connection = connection;
		Statement statement = connection.createStatement();
		statement.execute("create table lines (text varchar(1000))");
		statement.close();
	}

	int save(String text) throws Exception {
		PreparedStatement insert = connection.prepareStatement("insert into lines (text) values (?)");
		insert.setString(1, text);
		insert.executeUpdate();
		insert.close();
		Statement statement = connection.createStatement();
		ResultSet result = statement.executeQuery("select count(*) from lines");
		result.next();
		int count = result.getInt(1);
		statement.close();
		return count;
	}
}
