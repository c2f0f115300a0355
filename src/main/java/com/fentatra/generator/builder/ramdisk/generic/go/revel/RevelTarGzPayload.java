/*
 * Describes a Revel (Go) application shipped as a .tar.gz archive and reads it through the
 * archive's entry listing and bytes. `supports` decides from the name, format and entries whether
 * this payload type applies. The config lookups search the entry names for files under the
 * directory named after the archive's base name. `installInto` extracts the whole archive into the
 * given start directory.
 */
package com.fentatra.generator.builder.ramdisk.generic.go.revel;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.OSUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class RevelTarGzPayload extends FilePayload implements RevelPayload {
	/**
	 * Example: for name "app.tar.gz" the entries must include both "run.sh" and "app", and live
	 * images are always rejected.
	 */
	public static boolean supports(String name, PayloadFormat payloadFormat, Map<String, PayloadEntry> entries, boolean live) {
		return name.endsWith(".tar.gz") && PayloadFormat.TARGZ == payloadFormat && 
				entries.keySet().contains("run.sh") && entries.keySet().contains(name.substring(0, name.indexOf(".tar.gz"))) &&
				!live;
	}

	public RevelTarGzPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
		super(file, bytes, entries);
	}

	@Override
	public Pair<String, byte[]> getSysCtlConf() {
		// The quoted base name is matched literally, so for "app.tar.gz" any entry ending in
		// "/app/conf/sysctl.conf" qualifies at any depth.
		String confSysCtl = StringUtils.findFirstMatching(entries.keySet(), ".*/" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "/conf/sysctl.conf");
		if (confSysCtl == null) {
			// Falls back to backslash-separated entry names, tried only when no forward-slash
			// match exists.
			confSysCtl = StringUtils.findFirstMatching(entries.keySet(), ".*\\\\" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "\\\\conf\\\\sysctl.conf");
			if (confSysCtl == null) {
				return null;
			}
		}

		// Only the matched entry path is returned; the content half of the pair is left null.
		return Pair.of(confSysCtl, null);
	}

	@Override
	public void installInto(RamDisk ramDisk, String startDir) throws IOException {
		// The final flag tells the extraction whether the generator itself runs on Windows.
		ramDisk.installTarGzArchive(bytes, startDir, "", OSUtils.runningOnWindows());
	}

	@Override
	public PayloadType getType() {
		return PayloadType.REVEL;
	}

	@Override
	public String getAppConf() {
		String appconf = StringUtils.findFirstMatching(entries.keySet(), ".*/" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "/conf/app.conf");
		if (appconf == null) {
			appconf = StringUtils.findFirstMatching(entries.keySet(), ".*\\\\" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "\\\\conf\\\\app.conf");
			if (appconf == null) {
				return null;
			}
		}

		// Only the matched entry is read out of the tar.gz bytes, as text.
		return ZipUtils.untarGzSingleEntryToString(bytes, appconf);
	}

	@Override
	public String getCmd() {
		return "run.sh";
	}
}
