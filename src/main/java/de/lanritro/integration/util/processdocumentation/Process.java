/*
 * Builds a named tree of process calls in which each node keeps a link to its parent, so a call
 * back to any ancestor can be detected. Nodes are equal when their names are equal, which lets
 * contains and getSubProcess match a freshly created node against an existing child, while count
 * records how often one child was seen under the same parent. printTree renders the whole tree as
 * nested HTML list items.
 */
package de.lanritro.integration.util.processdocumentation;

import de.lanritro.integration.util.XML10Support;

import java.util.ArrayList;
import java.util.List;

public class Process {
 private final List<Process> subProcesses = new ArrayList<>();
 private String processName = null;
 /**
  * Starts at 1 for the first occurrence; incCount adds each repeat under the same parent.
  */
 private int count = 1;
 private boolean isRecursive = false;
 private Process parent = null;
 
 public Process(String processName, Process parent) {
  this.processName = processName;
  this.parent = parent;
 }
 
 public void addSubProcess(Process subProcess) {
  this.subProcesses.add(subProcess);
 }
 public List<Process> getSubProcesses() {
  return this.subProcesses;
 }
 public String getProcessName() {
  return this.processName;
 }
 
 public String toString() {
  // Shows the part after the last slash, then the repeat count, then the folder; e.g.
  // "flows/sub/order.xml" seen 3 times gives "order.xml (3x) in flows/sub", while a name without a
  // slash is shown whole because lastIndexOf returns -1.
  String result = processName.substring(processName.lastIndexOf('/')+1);
  if(count > 1)
   result += " ("+count+"x)";
  if(processName.lastIndexOf('/') >= 0)
   result += " in "+processName.substring(0,processName.lastIndexOf('/'));
  return result;
 }
 
 public void incCount() {
  this.count ++; 
 }
 
 public String printTree() {
  String result = "<li> ";
  if(this.isRecursive)
   result += "[R] ";
  // Recursive nodes carry a "[R]" prefix and are never expanded, so they print as leaves.
  result += XML10Support.escapeForXmlText(this.toString());
  if(!this.subProcesses.isEmpty()) {
   result += "<ul>";
   for(Process subProcess: this.subProcesses) {
    result += subProcess.printTree();
   }
   result += "</ul>";
  }
  result += "</li>";
  return result;
 }
 
 public boolean contains(Process proc) {
  return subProcesses.contains(proc);
 }

 public Process getSubProcess(Process proc) {
  for(Process subProcess: this.subProcesses) {
   if(subProcess.equals(proc)) return subProcess;
  }
  return null;
 }

 
 @Override
 public boolean equals(Object obj) {
  if(obj instanceof Process)
   return this.processName.equals(((Process)obj).getProcessName());
  return false;
 }
 
 @Override
 public int hashCode() {
  return this.processName.hashCode();
 }

 public boolean isRecursive() {
  return isRecursive;
 }

 public void setRecursive(boolean isRecursive) {
  this.isRecursive = isRecursive;
 }
 
 public boolean isRecursiveProcess(Process process) {
  // Compares names while walking up the parent links, so true means the process is this node or
  // any ancestor; the root's null parent ends the walk.
  if(this.equals(process)) return true;
  if(this.parent != null)
   return this.parent.isRecursiveProcess(process);
  else
   return false;  
 }

}
