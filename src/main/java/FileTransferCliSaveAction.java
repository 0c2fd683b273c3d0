/*
 * A Swing action whose name and icon label the control; triggering it calls saveOperation on the
 * given FileTransferCli.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * 保存操作的事件监听器
 */
class FileTransferCliSaveAction extends AbstractAction
{
    private final FileTransferCli cli;
    FileTransferCliSaveAction(FileTransferCli cli,String name,Icon icon)
    {
        super(name,icon);
        this.cli=cli;
    }
    public void actionPerformed(ActionEvent e)
    {
        cli.saveOperation();
    }
}
