package com.ec;

import com.ec.eccore.controller.FrontController;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;

/**
 * Runs the program's commands through FrontController on an in-memory database with the shipped
 * schema.
 */
public abstract class EcTestCase {

    /** The exit code of the last {@link #run} call. */
    protected static int exitCode;

    @BeforeClass
    public static void startProgram() throws Exception {
        System.setProperty("ec.db.url", "jdbc:h2:mem:ectest;MODE=Oracle;NON_KEYWORDS=DAY;BUILTIN_ALIAS_OVERRIDE=TRUE;DB_CLOSE_DELAY=-1");
        FrontController.start();
    }

    /** Runs a FrontController command and returns what it printed. */
    protected static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exitCode = FrontController.run(args, new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    /** Writes a temporary file (a screen or an event document) and returns its path. */
    protected static String file(String content) throws Exception {
        File file = File.createTempFile("ecscreen", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    protected static void sql(String... statements) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** The first column of the first row, or null when there is none. */
    protected static String query(String select) throws Exception {
        try (Connection conn = ConnectionFactory.getConnection(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(select)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
