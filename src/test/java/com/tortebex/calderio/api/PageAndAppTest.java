package com.tortebex.calderio.api;

import static org.junit.Assert.assertEquals;

import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.model.ShowPageInfo;
import com.tortebex.calderio.model.UIRespInfo;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageAndAppTest extends TerminalTestBase {

    @Test
    public void pagesAnswerWithTheActionTaken() {
        connect();
        List<ShowPageInfo> amountPage = Arrays.asList(new ShowPageInfo("title", ""), new ShowPageInfo("amount", "12.50"));
        // The overload without a response holder only reports the status code.
        assertEquals(0, manager.showPage("Amount", 30, amountPage));

        UIRespInfo input = new UIRespInfo();
        assertEquals(0, manager.showPage("Amount", 30, amountPage, input));
        assertEquals(UIRespInfo.EUIActionType.UI_ACTION_INPUT, input.getType());
        assertEquals("", new String(input.getActionData()));

        UIRespInfo newInput = new UIRespInfo();
        // The overload with two extra numbers shows a single amount tuple, and its value 9.99
        // comes back as the entered data.
        assertEquals(0, manager.showPage("Amount", 30, 10, 0x21, Collections.singletonList(new ShowPageInfo("amount", "9.99")), newInput));
        assertEquals("9.99", new String(newInput.getActionData()));

        UIRespInfo message = new UIRespInfo();
        // An empty tuple list makes the page a plain message, so the answer type is a message
        // rather than an input.
        assertEquals(0, manager.showPage("Thank you", 5, Collections.emptyList(), message));
        assertEquals(UIRespInfo.EUIActionType.UI_ACTION_MESSAGE, message.getType());
    }

    @Test
    public void thirdPartyAppRunsOnTheDataSent() {
        connect();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The "upper" app returns the request text in upper case through the reply stream.
        assertEquals(0, manager.runThirdPartyApp("upper", "receipt 42", 5, reply));
        assertEquals("RECEIPT 42", reply.toString());
        // An app name the terminal does not know gives ERR_UNKNOWN_APP instead of 0.
        assertEquals(Terminal.ERR_UNKNOWN_APP, manager.runThirdPartyApp("games", "x", 5, new ByteArrayOutputStream()));
    }
}
