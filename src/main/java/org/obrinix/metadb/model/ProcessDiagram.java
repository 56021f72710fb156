/*
 * Read-only entity holding one SVG diagram row of a process; a process may have several.
 */
package org.obrinix.metadb.model;

/**
 * The diagram of a process, as SVG text.
 */
public class ProcessDiagram {
	private Long idProcessDiagram;
	private Process process;
	private String svgDiag;

	public String getSvgDiag() {
		return svgDiag;
	}
}
