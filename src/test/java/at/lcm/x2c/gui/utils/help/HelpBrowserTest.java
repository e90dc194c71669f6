package at.lcm.x2c.gui.utils.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.utils.WebLink;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

/** The help site in Documentation/Help, opened as the Help menu and "What's This?" open it. */
public class HelpBrowserTest {

	private static final File SITE = new File("Documentation/Help");

	/**
	 * The hooks are static, so they are restored after each test to leave other tests the real
	 * browser, site and error dialog.
	 */
	private final WebLink.Browser savedBrowser = HelpBrowser.browser;
	private final Supplier<File> savedSite = HelpBrowser.siteDirectory;
	private final BiConsumer<Component, String> savedErrors = HelpBrowser.errors;

	@After
	public void restore() {
		HelpBrowser.browser = savedBrowser;
		HelpBrowser.siteDirectory = savedSite;
		HelpBrowser.errors = savedErrors;
	}

	/** Each topic, of the Help menu and of "What's This?", opens its page of the site, with its anchor. */
	@Test
	public void everyTopicOpensItsPage() throws IOException {
		List<URI> opened = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		// URIs are recorded instead of opening a browser, and errors are collected instead of
		// being shown.
		HelpBrowser.browser = opened::add;
		HelpBrowser.siteDirectory = () -> SITE;
		HelpBrowser.errors = (parent, text) -> errors.add(text);
		for (HelpTopic topic : HelpTopic.values()) {
			HelpBrowser.open(null, topic);
			// No topic may report an error; the topic name labels the failure.
			assertEquals(topic.toString(), "[]", errors.toString());
			File page = new File(SITE, topic.getPage()).getAbsoluteFile();
			// Only the URI opened last belongs to the current topic.
			File shown = new File(opened.get(opened.size() - 1));
			if (topic.getAnchor() == null) {
				assertEquals(page, shown);
			} else {
				// anchored topics go over a redirect file naming the page with its anchor
				assertTrue(topic.toString(), read(shown).contains(page.toURI() + "#" + topic.getAnchor()));
				assertTrue(topic.toString(), read(page).contains("id=\"" + topic.getAnchor() + "\""));
			}
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
