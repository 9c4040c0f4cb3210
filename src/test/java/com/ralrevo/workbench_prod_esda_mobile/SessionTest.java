package com.ralrevo.workbench_prod_esda_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.AppTestRunner;
import host.Session;

@RunWith(AppTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        Session.device();
    }

    @Test
    public void loginOpensTheJobList() {
        JoblistActivity list = Session.jobList("acme", "crew1", "fieldwork1");
        Session.waitFor(() -> Session.rows(list).size() >= 3);
        System.out.println(Session.rows(list));
        assertEquals("acme", MainActivity.CUST);
        assertTrue(Session.rows(list).get(0).contains("["));
    }
}
