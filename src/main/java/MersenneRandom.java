/**
 * Generates 32-bit pseudo-random ints with the Mersenne Twister (MT19937). The 624-word state is
 * seeded with 4357 on first use and is regenerated in one pass once every word has been read. Each
 * word is tempered before it is returned.
 */
public final class MersenneRandom {
	// 625 means the state has not been seeded yet
	private int index = 625;
	private int[] state = new int[624];

	public final int nextInt() {
		int[] mag01 = new int[]{0, -1727483681};
		if (this.index >= 624) {
			if (this.index == 625) {
				this.seed(4357);
			}

			int k;
			// Word k mixes with word k+397, wrapping around, so the pass runs in three parts, and
			// 227 is 624 minus 397.
			for (k = 0; k < 227; k++) {
				int y = this.state[k] & Integer.MIN_VALUE | this.state[k + 1] & Integer.MAX_VALUE;
				this.state[k] = this.state[k + 397] ^ y >>> 1 ^ mag01[y & 1];
			}

			while (k < 623) {
				int y = this.state[k] & Integer.MIN_VALUE | this.state[k + 1] & Integer.MAX_VALUE;
				this.state[k] = this.state[k - 227] ^ y >>> 1 ^ mag01[y & 1];
				++k;
			}

			int y = this.state[623] & -2147483648 | this.state[0] & 2147483647;
			this.state[623] = this.state[396] ^ y >>> 1 ^ mag01[y & 1];
			this.index = 0;
		}

		int stateWord = this.state[this.index++];
		int y = stateWord ^ stateWord >>> 11;
		int z = y ^ y << 7 & -1658038656;
		int w = z ^ z << 15 & -272236544;
		return w ^ w >>> 18;
	}

	private void seed(int s) {
		for (int j = 0; j < 624; j++) {
			// Each state word takes its high 16 bits from s and its low 16 bits from the next step
			// of the same 69069 linear congruential sequence.
			this.state[j] = s & -65536;
			int t = 69069 * s + 1;
			this.state[j] |= (t & -65536) >>> 16;
			s = 69069 * t + 1;
		}

		// Setting the index to 624 marks the state as used up, so nextInt twists it before
		// reading.
		this.index = 624;
	}
}
