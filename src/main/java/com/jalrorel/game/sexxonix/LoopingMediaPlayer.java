/*
 * Plays an asset clip a set number of times by chaining listener callbacks. Each completion lowers
 * the remaining count and seeks to the start, and each finished seek starts playback again. The
 * constructor prepares synchronously, and the prepared flag gates startLooping. Setting finished
 * breaks the chain, since neither callback restarts playback then.
 */
package com.jalrorel.game.sexxonix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
	// Remaining plays; -1 loops forever
	public int loopCount;
	public boolean prepared;
	public boolean finished;

	public LoopingMediaPlayer( SoundManager owner, AssetFileDescriptor afd ) throws IOException
	{
		this.loopCount = 1;
		this.prepared = false;
		this.finished = false;

		setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );

		this.setOnSeekCompleteListener( this );
		this.setOnCompletionListener( this );
		this.setOnPreparedListener( this );

		this.prepare();
	}

	public final void startLooping( int plays )
	{
		// Ignored until prepared and while sounds are paused. plays counts total plays; -1 loops
		// forever.
		if( this.prepared && !SoundManager.paused )
		{
			loopCount = plays;
			this.finished = false;
			seekTo( 0 );
		}
	}

	@Override
	public final void onCompletion( MediaPlayer player )
	{
		// E.g. startLooping(3): completions see 3 and then 2, lowering it to 1, so the clip plays
		// three times; -1 is never lowered and loops on.
		if( ( this.loopCount > 1 || this.loopCount == -1 ) && !this.finished )
		{
			if( this.loopCount > 1 )
			{
				--this.loopCount;
			}
			player.seekTo( 0 );
		}
	}

	@Override
	public final void onPrepared( MediaPlayer player )
	{
		this.prepared = true;
	}

	@Override
	public final void onSeekComplete( MediaPlayer player )
	{
		if( !this.finished )
		{
			try
			{
				Thread.sleep( 10 );
			}
			catch( Exception e )
			{
			}

			player.start();
		}
	}

	@Override
	public final void release()
	{
		// Clearing prepared first turns later startLooping calls on the released player into
		// no-ops.
		this.prepared = false;
		super.release();
	}
}
