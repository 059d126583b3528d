package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.mail.Mail;
import com.galvedor.virtual.VirtualThreads;

import jakarta.mail.MessagingException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The bounded delivery of an account mail: the mail is sent on a virtual thread and waited for at
 * most a bound. A relay that has not answered by then counts as having sent the mail, while the
 * send goes on in the background.
 */
public final class MailDelivery {

  /** The default bound of {@link #sendBounded(Mail)}, in milliseconds. */
  public static final long BOUND_MS = 20000L;

  private MailDelivery() {}

  /**
   * The synchronous mail step of {@link AccountEmailChange}: bounded sending.
   */
  public static final AccountEmailChange.IMailStep SEND_NOW = MailDelivery::sendBounded;

  /**
   * Sends the mail like {@link Mail#send}, but waits at most {@link #BOUND_MS}; see the class
   * remark.
   *
   * @param mail - the composed mail.
   * @return - whether the mail could be sent - true also at a timeout.
   * @throws MessagingException - if the send fails before the bound is used up, or the wait is
   *         interrupted.
   */
  public static boolean sendBounded(Mail mail) throws MessagingException {
    return sendBounded(mail, BOUND_MS);
  }

  /**
   * {@link #sendBounded} with an explicit bound of milliseconds.
   */
  public static boolean sendBounded(Mail mail, long timeoutMillis) throws MessagingException {
    CompletableFuture<Boolean> sent = new CompletableFuture<>();
    // The send runs on its own virtual thread so that the caller can stop waiting at the bound.
    VirtualThreads.getVirtualThreads().startThread(() -> {
      try {
        sent.complete(mail.send(false));
      } catch (Throwable e) {
        sent.completeExceptionally(e);
      }
    }, "mail-send-now");
    try {
      return sent.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      // the send goes on in the background: whether the mail leaves is not known here
      ILog.WARNING(MailDelivery.class, "The mail relay has not answered within " + timeoutMillis
          + " ms: the send goes on in the background and the mail is answered as sent");
      // A timeout is answered as sent: the caller cannot tell a slow relay from a delivered mail.
      return true;
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof MessagingException) {
        throw (MessagingException) cause;
      }
      // any other failure of the send is wrapped in a MessagingException
      throw new MessagingException("the mail could not be sent: " + cause,
          cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers up the stack still see the interrupt.
      Thread.currentThread().interrupt();
      throw new MessagingException("interrupted while the mail was being sent", e);
    }
  }
}
