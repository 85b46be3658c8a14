package uk.ac.dorlaza.jcon.gui;

import javax.swing.JFrame;

/**
 * Shows a TaskViewer, for the Task ids given as arguments, in a frame.
 */
public class TaskViewerExample
{
    public static void main( String[] argv ) throws Exception
    {
        int[] ids = new int[ argv.length ];
        for( int i = 0; i < argv.length; i++ )
            ids[i] = Integer.parseInt( argv[i] );

        JFrame frame = new JFrame( "Task progress" );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.getContentPane().add( new TaskViewer( ids ) );
        frame.pack();
        frame.setVisible( true );
    }
}
