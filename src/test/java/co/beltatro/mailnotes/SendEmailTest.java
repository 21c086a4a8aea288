/*
 * Robolectric tests that send mail through SendEmail to a SendGridStub listening on loopback, then
 * check the result and what reached the stub's outbox. Before each test a new stub starts on a
 * free port and its address goes into the sendgrid.url system property; after each test the stub
 * is stopped. The send helper turns SendEmail's callback into a blocking boolean.
 */
package co.beltatro.mailnotes;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sendgrid.SendGridStub;
import sendgrid.SendGridStub.Mail;

@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

    private SendGridStub sendGrid;

    @Before
    public void start() throws Exception {
        sendGrid = new SendGridStub();
        System.setProperty("sendgrid.url", sendGrid.url());
    }

    @After
    public void stop(){
        sendGrid.stop();
    }

    private boolean send(Mail mail) throws InterruptedException {
        ArrayBlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        new SendEmail(RuntimeEnvironment.getApplication()).sendEmail(mail.from(), mail.replyTo(), mail.to(), mail.subject(), mail.text(), result::add);
        // If the callback never fires, poll returns null after 10 seconds and unboxing it throws
        // NullPointerException, so the test errors instead of reading false.
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sentMailsReachTheOutbox() throws Exception {
        // Mail's fields run to, from, replyTo, subject, text, while sendEmail takes from, replyTo,
        // to, so the helper reorders them.
        Mail first = new Mail("ann@example.com", "me@example.com", "me@example.org", "Note 1", "Milk");
        Mail second = new Mail("bob@example.org", "you@example.org", "desk@example.com", "Note 2", "Eggs");
        assertTrue(send(first));
        assertTrue(send(second));
        // The outbox holds Mail records that the stub rebuilds from JSON, so this checks every
        // field round-trips in order.
        assertEquals(List.of(first, second), sendGrid.outbox);
        // Two sends leaving one pooled connection means the second reused the first's connection
        // through the application's shared OkHttpClient.
        assertEquals(1, ((MyApplication) RuntimeEnvironment.getApplication()).getOkHttpClient().connectionPool().connectionCount());
    }

    @Test
    public void mailWithoutRecipientIsRefused() throws Exception {
        assertFalse(send(new Mail("", "me@example.com", "me@example.com", "Note", "Milk")));
        assertTrue(sendGrid.outbox.isEmpty());
    }

    @Test
    public void unreachableServiceFails() throws Exception {
        // Stopping the stub first closes its port, so the send must end in false within the 10
        // seconds.
        sendGrid.stop();
        assertFalse(send(new Mail("ann@example.com", "me@example.com", "me@example.com", "Note", "Milk")));
    }
}
