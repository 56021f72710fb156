package org.obrinix.workflow.api;

/**
 * The workflow engine that the APIs run on. QueryAPI takes a jbpm.ProcessEngine.
 */
public interface IProcessEngine {
}
