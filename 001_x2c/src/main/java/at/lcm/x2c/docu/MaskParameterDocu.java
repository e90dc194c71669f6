package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MaskParameterDocu extends Documentation {

   private Model model;

   private ControlBlock[] blocks;
   private IoBlock[] inports;
   private IoBlock[] outports;

   /**
    * The model is read and its block arrays are cached during construction, so a bad XML file
    * fails here and not in write(). The texFile path has no extension; write() appends ".tex".
    */
   public MaskParameterDocu(String ProjectPath, String ModelXml) throws Exception {
      texFile = ProjectPath + File.separator + "doc" + File.separator + "MaskParameter";
      model = new Model();
      model.readFromXml(ModelXml);
      blocks = model.getControlBlocks();
      inports = model.getInports();
      outports = model.getOutports();
   }

   @Override
   public void addContent(DocTexWriter texWriter) throws Exception {
      // Control blocks are partitioned by isStaticParameterId(). Only the static list is sorted
      // afterwards; the auto-ID list keeps the order returned by the model.
      List<ControlBlock> blockListStatic = new ArrayList<ControlBlock>();
      List<ControlBlock> blockListRandom = new ArrayList<ControlBlock>();
      for (ControlBlock curBlock : blocks) {
         if (curBlock.isStaticParameterId()) {
            blockListStatic.add(curBlock);
         } else {
            blockListRandom.add(curBlock);
         }
      }
      // Comparing with < and > instead of subtracting cannot overflow. Equal IDs return 0, and
      // Collections.sort is stable, so blocks with duplicate static IDs keep their model order.
      Collections.sort(blockListStatic, new Comparator<ControlBlock>() {
         @Override
         public int compare(ControlBlock o1, ControlBlock o2) {
            if (o1.getParameterId() < o2.getParameterId()) {
               return -1;
            }

            if (o1.getParameterId() > o2.getParameterId()) {
               return 1;
            }

            return 0;
         }
      });
      // Index 0 stands for inports and index 1 for outports. ioString, ioPorts and both
      // list-of-lists are filled in the same order, so get(i) always matches ioString[i].
      List<List<IoBlock>> ioListStatic = new ArrayList<List<IoBlock>>();
      List<List<IoBlock>> ioListRandom = new ArrayList<List<IoBlock>>();
      String[] ioString = {"Inports", "Outports"};
      IoBlock[][] ioPorts = {inports, outports};
      for (int i = 0; i < ioString.length; i++) {
         List<IoBlock> listStatic = new ArrayList<IoBlock>();
         List<IoBlock> listRandom = new ArrayList<IoBlock>();
         for (IoBlock curBlock : ioPorts[i]) {
            if (curBlock.isStaticParameterId()) {
               listStatic.add(curBlock);
            } else {
               listRandom.add(curBlock);
            }
         }
         Collections.sort(listStatic, new Comparator<IoBlock>() {
            @Override
            public int compare(IoBlock o1, IoBlock o2) {
               if (o1.getParameterId() < o2.getParameterId()) {
                  return -1;
               }

               if (o1.getParameterId() > o2.getParameterId()) {
                  return 1;
               }

               return 0;
            }

         });
         ioListStatic.add(listStatic);
         ioListRandom.add(listRandom);
      }
      // The section heading is written even when the model has no ports and no blocks, which
      // leaves an empty section.
      texWriter.add("\\section{Mask Parameter}" + EOL);
      for (int i = 0; i < ioString.length; i++) {
         // A port kind with no blocks at all gets no subsection. If only one of its two lists is
         // empty, the subsection is written and only that subsubsection is omitted.
         if (ioListStatic.get(i).isEmpty() && ioListRandom.get(i).isEmpty()) {
            continue;
         }
         texWriter.add("\\subsection{" + ioString[i] + "}" + EOL);
         if (!ioListStatic.get(i).isEmpty()) {
            texWriter.add("\\subsubsection{" + ioString[i] + " with user set parameter ID}" + EOL);
            for (IoBlock curBlock : ioListStatic.get(i)) {
               // The static ID row must sit between the header and the body because writeTableBody
               // is what closes the table. A header without a body would leave the environment
               // open.
               writeTableHeader(texWriter, curBlock);
               texWriter.add("Static ID & ");
               texWriter.addString(String.valueOf(curBlock.getParameterId()));
               texWriter.add(" \\tabularnewline" + EOL);
               texWriter.add("\\hline" + EOL);
               writeTableBody(texWriter, curBlock);
            }
         }
         if (!ioListRandom.get(i).isEmpty()) {
            texWriter.add("\\subsubsection{" + ioString[i] + " with auto generated ID}" + EOL);
            for (IoBlock curBlock : ioListRandom.get(i)) {
               writeTableHeader(texWriter, curBlock);
               writeTableBody(texWriter, curBlock);
            }
         }
      }

      // An early return here still leaves the Mask Parameter section and any port subsections
      // already written. It only skips the Blocks subsection.
      if (blockListStatic.isEmpty() && blockListRandom.isEmpty()) {
         return;
      }

      texWriter.add("\\subsection{Blocks}" + EOL);
      if (!blockListStatic.isEmpty()) {
         texWriter.add("\\subsubsection{Blocks with user set parameter ID}" + EOL);
         for (ControlBlock curBlock : blockListStatic) {
            writeTableHeader(texWriter, curBlock);
            texWriter.add("Static ID & ");
            texWriter.addString(String.valueOf(curBlock.getParameterId()));
            texWriter.add(" \\tabularnewline" + EOL);
            texWriter.add("\\hline" + EOL);
            writeTableBody(texWriter, curBlock);
         }
      }
      if (!blockListRandom.isEmpty()) {
         texWriter.add("\\subsubsection{Blocks with auto generated ID}" + EOL);
         for (ControlBlock curBlock : blockListRandom) {
            writeTableHeader(texWriter, curBlock);
            writeTableBody(texWriter, curBlock);
         }
      }
   }

   /**
    * Newlines in the unique ID are replaced by spaces so the table title stays a single line
    * inside the environment argument.
    */
   private void writeTableHeader(DocTexWriter texWriter, Block currentBlock) {
      texWriter.add("\\begin{XtoCtabular}{");
      texWriter.addString(currentBlock.getUniqueId(true).replace('\n', ' '));
      texWriter.add("}" + EOL);
   }

   /**
    * The first row links to the label "block:" plus the block name with every run of
    * non-alphanumeric characters removed, so "PI Ctrl-2" links to block:PICtrl2. That row also
    * shows the implementation name. Then there is one name & value row per mask parameter, in the
    * order getMaskParameterNames returns them.
    */
   private void writeTableBody(DocTexWriter texWriter, ControlBlock currentBlock) throws Exception {
      String[] parameterNames = currentBlock.getMask().getMaskParameterNames();
      texWriter.add("Block Type & \\hyperref[block:");
      texWriter.addString(currentBlock.getName().replaceAll("[^a-zA-Z0-9]+", ""));
      texWriter.add("]{");
      texWriter.addString(currentBlock.getName());
      texWriter.add("} - ");
      texWriter.addString(currentBlock.getUsedImplName());
      texWriter.add(" \\tabularnewline" + EOL);
      texWriter.add("\\hline" + EOL);
      for (String curName : parameterNames) {
         MaskParameter parameterValue = currentBlock.getMask().getMaskParameter(curName);

         texWriter.addString(curName);
         texWriter.add(" & ");
         texWriter.addString(parameterValue.getValue());
         texWriter.add(" \\tabularnewline" + EOL);
         texWriter.add("\\hline" + EOL);
      }
      texWriter.add("\\end{XtoCtabular}" + EOL);
      texWriter.add(EOL);
   }

   /**
    * The first row shows the port's data type name instead of an implementation. The DataType mask
    * parameter is therefore skipped so it does not appear twice. Simulation gain and offset rows
    * are added after the mask parameters.
    */
   private void writeTableBody(DocTexWriter texWriter, IoBlock currentBlock) throws Exception {
      String[] parameterNames = currentBlock.getMask().getMaskParameterNames();
      texWriter.add("Block Type & \\hyperref[block:");
      texWriter.addString(currentBlock.getName().replaceAll("[^a-zA-Z0-9]+", ""));
      texWriter.add("]{");
      texWriter.addString(currentBlock.getName());
      texWriter.add("} - ");
      texWriter.addString(currentBlock.getDataType().getName());
      texWriter.add(" \\tabularnewline" + EOL);
      texWriter.add("\\hline" + EOL);
      for (String curName : parameterNames) {
         if (curName.equals("DataType")) {
            continue;
         }
         String parameterValue = currentBlock.getMask().getMaskParameter(curName).getValue();

         texWriter.addString(curName);
         texWriter.add(" & ");
         texWriter.addString(parameterValue);
         texWriter.add(" \\tabularnewline" + EOL);
         texWriter.add("\\hline" + EOL);
      }
      texWriter.add("Simulation Gain & ");
      texWriter.addString(String.valueOf(currentBlock.getSimulationParameters().getGain()));
      texWriter.add(" \\tabularnewline" + EOL);
      texWriter.add("\\hline" + EOL);
      texWriter.add("Simulation Offset & ");
      texWriter.addString(String.valueOf(currentBlock.getSimulationParameters().getOffset()));
      texWriter.add(" \\tabularnewline" + EOL);
      texWriter.add("\\hline" + EOL);
      texWriter.add("\\end{XtoCtabular}" + EOL);
      texWriter.add(EOL);
   }

   @Override
   public void write() throws Exception {
      DocTexWriter texWriter = new DocTexWriter(texFile + ".tex");
      addContent(texWriter);
      texWriter.write();
   }
}
