package vc.bjn.catalyst.listenerservice.config;

import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * The text terminal the setup wizard runs in.
 */
@Configuration
@Profile("setup")
public class SetupWizardConfig {

	/**
	 * The started screen of this terminal; the wizard stops it when it ends.
	 */
	@Bean(destroyMethod = "")
	public Screen screen() throws IOException {
		// An empty destroyMethod keeps Spring from inferring close(), so context shutdown leaves
		// the screen to the wizard.
		Screen screen = new TerminalScreen(new DefaultTerminalFactory().createTerminal());
		// Started here so the text GUI gets a screen ready to draw.
		screen.startScreen();
		return screen;
	}

	@Bean
	public MultiWindowTextGUI textGUI(Screen screen) {
		return new MultiWindowTextGUI(screen, TextColor.ANSI.BLUE);
	}
}
