package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IVersion;

import java.math.BigInteger;

/**
 * Dotted version numbers, such as the "3.141.0" of a selenium lib folder.
 */
public class VersionSupport
{
	public static Version parseVersion(String versionString) {
		return new Version(versionString.trim().split("\\."));
	}

	/**
	 * Levels compare numerically when both are numbers, else as text; a missing level counts as
	 * 0, so 3.141 equals 3.141.0.
	 */
	public static class Version implements IVersion {
		private final String[] levels;

		public Version(String[] levels) {
			this.levels = levels;
		}

		@Override
		public String[] getComparableLevels() {
			return levels;
		}

		@Override
		public int compareTo(IVersion other) {
			String[] otherLevels = other.getComparableLevels();
			for (int i = 0; i < Math.max(levels.length, otherLevels.length); i++) {
				String level = i < levels.length ? levels[i] : "0";
				String otherLevel = i < otherLevels.length ? otherLevels[i] : "0";
				int result = isNumber(level) && isNumber(otherLevel)
						? new BigInteger(level).compareTo(new BigInteger(otherLevel))
						: level.compareTo(otherLevel);
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}

		private static boolean isNumber(String level) {
			return !level.isEmpty() && level.chars().allMatch(Character::isDigit);
		}

		@Override
		public String toString() {
			return String.join(".", levels);
		}
	}
}
