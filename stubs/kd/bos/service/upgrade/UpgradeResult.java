// Stand-in for the host platform's upgrade step result.
package kd.bos.service.upgrade;

public class UpgradeResult {
}
