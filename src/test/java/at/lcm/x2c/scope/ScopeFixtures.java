package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

/** Test support: a Scope without target whose enabled FLOAT32 channels hold the given samples. */
public final class ScopeFixtures {

	private ScopeFixtures() {
	}

	/** Sample i of every channel is at tick i; the model gives the sample time. */
	public static Scope withChannels(Model model, double[]... channels) {
		// A scope with no target, so no sampling runs and the channel data comes only from here.
		Scope scope = Scope.forTesting(model);
		for (int c = 0; c < channels.length; c++) {
			// The address only keeps the sources apart; gain 1 and offset 0 leave the samples as
			// given.
			ChannelConfig config = new ChannelConfig("C" + (c + 1),
					new AddressSource(BigInteger.valueOf(c), ControllerDataType.FLOAT32), 1, 0);
			config.setEnable(true);
			for (int i = 0; i < channels[c].length; i++) {
				config.addChannelData(new ChannelData(i, channels[c][i]));
			}
			scope.addTestChannel(config);
		}
		return scope;
	}

}
