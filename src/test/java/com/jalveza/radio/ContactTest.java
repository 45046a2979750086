/*
 * Robolectric tests of the contact screen against the backend. A valid send writes the mail to the
 * outbox file and shows a success dialog whose Ok clears both fields. An empty subject shows the
 * server's refusal with the message kept, and a stopped backend shows the connection dialog. Each
 * test starts from the stored colours and a screen whose session already holds the email.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalveza.radio.activity.ContactActivity;
import com.jalveza.radio.entite.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

public class ContactTest extends Host {
    private ContactActivity contact;
    private EditText subject;
    private EditText message;

    /** The form once the shell has stored the client's email. */
    @Before
    public void form() throws Exception {
        splashColours();
        contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Polls the main looper until the screen's configuration fetch has put the email in the
        // session, so no send runs before it.
        waitFor(() -> !new Session(contact).getemail().isEmpty());
        subject = contact.findViewById(R.id.objet);
        message = contact.findViewById(R.id.message);
    }

    @Test
    public void sendsTheMessageAndOkClearsTheFields() throws Exception {
        subject.setText("Bonjour");
        message.setText("Merci pour la radio.");
        contact.findViewById(R.id.sendMessage).performClick();
        assertEquals("Message envoyé avec succès", dialogMessage());
        String mail = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        // The outbox holds the recipient, the subject, a blank line and then the body.
        assertTrue(mail, mail.contains("To: contact@radio-demo.test\nSubject: Bonjour\n\nMerci pour la radio."));
        pressOk();
        assertEquals("", subject.getText().toString());
        assertEquals("", message.getText().toString());
    }

    @Test
    public void emptySubjectShowsTheServerMessageAndABackendDownTheConnectionDialog() throws Exception {
        message.setText("Sans objet");
        contact.findViewById(R.id.sendMessage).performClick();
        assertEquals("L'objet et le message sont obligatoires", dialogMessage());
        assertEquals("Sans objet", message.getText().toString());

        pressOk();
        backend.stop();
        subject.setText("Bonjour");
        contact.findViewById(R.id.sendMessage).performClick();
        // The refusal dialog is still counted among the shown ones, so waiting for a second one
        // keeps dialogMessage from reading the old message.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("Problème de connexion avec le serveur", dialogMessage());
    }
}
