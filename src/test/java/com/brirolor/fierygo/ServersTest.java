package com.brirolor.fierygo;

import com.brirolor.fierygo.fieryui.FierysActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ServersTest extends AppTestCase {

    @Test
    public void addedServerShowsInTheListWithItsStatus() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        waitUntil("the server's row", () -> texts(fierys.findViewById(R.id.fierysList)).contains("Printing"));
        String row = texts(fierys.findViewById(R.id.fierysList));
        assertTrue(row, row.contains("Stand-in Print Server"));
        assertTrue(row, row.contains("Stand-in Press 1000"));
    }
}
