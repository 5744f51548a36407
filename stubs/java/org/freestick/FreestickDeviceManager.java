/*
 * Replacement for the Freestick joystick library, which no package registry serves: it tracks the
 * connected input devices that are joysticks or gamepads and tells whether a motion or key event
 * came from one of them.
 */
package org.freestick;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FreestickDeviceManager implements InputManager.InputDeviceListener
{
    private final Set<Integer> _joysticks = new CopyOnWriteArraySet<Integer>();

    private static boolean isJoystick(InputDevice device)
    {
        return device != null
                && (device.supportsSource(InputDevice.SOURCE_JOYSTICK) || device.supportsSource(InputDevice.SOURCE_GAMEPAD));
    }

    public void checkForNewJoysticks(InputManager inputManager)
    {
        for (int id : inputManager.getInputDeviceIds())
        {
            onInputDeviceAdded(id);
        }
    }

    /**
     * Forgets the joysticks that are no longer connected.
     */
    public void updateJoystickConnectedStatus()
    {
        for (int id : _joysticks)
        {
            if (InputDevice.getDevice(id) == null)
            {
                _joysticks.remove(id);
            }
        }
    }

    public boolean handelMotionEvent(MotionEvent event)
    {
        return _joysticks.contains(event.getDeviceId()) && event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK);
    }

    public boolean handelButtonEvent(KeyEvent event)
    {
        return _joysticks.contains(event.getDeviceId()) && KeyEvent.isGamepadButton(event.getKeyCode());
    }

    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        if (isJoystick(InputDevice.getDevice(deviceId)))
        {
            _joysticks.add(deviceId);
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
        _joysticks.remove(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
        onInputDeviceRemoved(deviceId);
        onInputDeviceAdded(deviceId);
    }
}
